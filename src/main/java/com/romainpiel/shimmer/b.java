package com.romainpiel.shimmer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

public class b {
    private Animator.AnimatorListener e;
    private ObjectAnimator f;
    private int a = -1;
    private long b_3 = 1000L;
    private long c = 0L;
    private int d = 0;

    public b a(int value) {
        this.a = value;
        return this;
    }

    public b a(long value) {
        this.b_3 = value;
        return this;
    }

    public b b(long value) {
        this.c = value;
        return this;
    }

    public <V extends View & c> void a(final V view) {
        if (!this.a()) {
            final Runnable runnable = new Runnable() {
                public void run() {
                    float from = 0.0F;
                    ((c) view).setShimmering(true);
                    float to = (float) view.getWidth();
                    if (b.this.d == 1) {
                        from = (float) view.getWidth();
                        to = 0.0F;
                    }

                    b.this.f = ObjectAnimator.ofFloat(view, "gradientX", new float[]{from, to});
                    b.this.f.setRepeatCount(b.this.a);
                    b.this.f.setDuration(b.this.b_3);
                    b.this.f.setStartDelay(b.this.c);
                    b.this.f.addListener(new Animator.AnimatorListener() {
                        public void onAnimationStart(Animator animation) {
                        }

                        public void onAnimationEnd(Animator animation) {
                            ((c) view).setShimmering(false);
                            if (Build.VERSION.SDK_INT < 16) {
                                view.postInvalidate();
                            } else {
                                view.postInvalidateOnAnimation();
                            }

                            b.this.f = null;
                        }

                        public void onAnimationCancel(Animator animation) {
                        }

                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    if (b.this.e != null) {
                        b.this.f.addListener(b.this.e);
                    }

                    b.this.f.start();
                }
            };
            if (!((c) view).a()) {
                ((c) view).setAnimationSetupCallback(new d.a() {
                    public void a(View v) {
                        runnable.run();
                    }
                });
            } else {
                runnable.run();
            }
        }

    }

    public boolean a() {
        return this.f != null && this.f.isRunning();
    }
}

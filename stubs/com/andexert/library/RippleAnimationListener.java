// Stand-in for RippleAnimationListener of traex's ripple effect 1.3.1-OG (com.github.traex.rippleeffect:ripple),
// which no registry serves: told when a ripple has run its course.
package com.andexert.library;

public interface RippleAnimationListener
{
	void onRippleAnimationEnd();
}

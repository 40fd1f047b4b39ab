package com.jalvibex.library.util.gui;

import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener that does nothing; subclasses override what they need.
 */
public abstract class AnimationEndListener extends AnimatorListenerAdapter {
}

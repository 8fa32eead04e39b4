/*
 * Each implementation decides by itself, without arguments, whether its condition holds now.
 */
package com.talsano.surveys.core.targeting

/**
 * One condition that a survey must meet before it is shown.
 */
interface TargetingFilter {
    fun isSatisfied(): Boolean
}

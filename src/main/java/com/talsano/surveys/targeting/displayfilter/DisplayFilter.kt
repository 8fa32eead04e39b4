/*
 * Marks the targeting filters that decide whether a survey may be displayed.
 */
package com.talsano.surveys.targeting.displayfilter

import com.talsano.surveys.core.targeting.TargetingFilter

interface DisplayFilter : TargetingFilter

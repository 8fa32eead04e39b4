/*
 * Classifies HTTP failures by status: 4xx means bad request, 5xx means server error.
 */
package com.talsano.surveys.infrastructure.network

val HttpException.isBadRequestError: Boolean
    get() = responseCode in 400..499

val HttpException.isServerError: Boolean
    get() = responseCode in 500..599

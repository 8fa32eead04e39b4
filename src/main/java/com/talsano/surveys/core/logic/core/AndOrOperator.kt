/*
 * Selects whether condition groups must all hold or whether any one is enough.
 */
package com.talsano.surveys.core.logic.core

enum class AndOrOperator {
    AND,
    OR
}

/*
 * Enumerates nine subscription states covering payment, loading and error outcomes.
 */
package ru.miteren.driver

enum class SubscriptionUiState {
    PAYMENT_REQUIRED,
    ACTIVE,
    PARK_PAID,
    PAYMENT_UNAVAILABLE,
    LOADING,
    PAYMENT_PROCESSING,
    PAYMENT_SUCCESS,
    PAYMENT_ERROR,
    NETWORK_ERROR
}

/*
 * Enumerates thirteen screen values; declaration order fixes each constant's ordinal.
 */
package ru.miteren.driver

enum class Screen {
    Splash,
    Login,
    Home,
    Subscription,
    Profile,
    Vehicle,
    Personal,
    Organization,
    Signature,
    Start,
    Generating,
    Waybill,
    Close
}

/*
 * Empty final class with no fields, constructors or methods.
 */
package ru.miteren.driver;

public final class SubscriptionPresentation$$ExternalSyntheticBackportWithForwarding0 {
}

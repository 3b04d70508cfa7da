package ru.miteren.driver;

/** The tap on «Я принимаю условия оферты»: paying becomes possible only with the offer accepted. */
final class OfferGate {
    private OfferGate() {
    }

    static void acceptTap(SubscriptionPresentation.SubscriptionView view) {
        view.accepted = !view.accepted;
        view.paint();
    }
}

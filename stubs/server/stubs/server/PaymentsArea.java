// Stand-in for the back-end server: mobile, landline/ADSL, electricity/water, wholesale charging, rial transfer and card payments.
package stubs.server;

final class PaymentsArea implements StandInServer.Area {
    private final ServerState state;

    PaymentsArea(ServerState state) {
        this.state = state;
    }
}

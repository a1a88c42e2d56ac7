// Stand-in for the Umeng exchange SDK (com.exchange), which can't be had: the members the app
// calls.
package com.exchange.Controller;

public interface ExchangeDataRequestListener {
    /** status 0: no data; otherwise the data arrived. */
    void dataReceived(int status);
}

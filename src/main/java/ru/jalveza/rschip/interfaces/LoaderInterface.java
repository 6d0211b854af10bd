/*
 * Callback for a catalogue load: it receives the elements at a menu level, or a connection
 * failure.
 */
package ru.jalveza.rschip.interfaces;

import java.util.ArrayList;

import ru.jalveza.rschip.server.ResponseElement;

public interface LoaderInterface
{
    void loadingFinished(int lvl, ArrayList<ResponseElement> result);
    void unableToConnect();
}

/*
 * Sends a Message over a connection and holds one ConnectionListener, set by setListener and
 * cleared by deleteListener.
 */
package pl.bralefen.extafreeplus.model.connection;

public interface ConnectionObserver {

    public void sendMessage(Message message);

    public void setListener(ConnectionListener connectionListener);

    public void deleteListener();
}

/*
 * Callback interface that receives Message objects from a connection.
 */
package pl.bralefen.extafreeplus.model.connection;

public interface ConnectionListener {

    public void newMessage(Message message);
}

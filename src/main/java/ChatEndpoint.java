/*
 * Registers a WebSocket server endpoint at /chat that adds no members.
 */
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint("/chat")
public class ChatEndpoint extends BaseServlet {
    
}

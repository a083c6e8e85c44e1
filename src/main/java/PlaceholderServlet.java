/**
 * An empty subclass of BaseServlet that declares no members of its own.
 */
public class PlaceholderServlet extends BaseServlet { 
}

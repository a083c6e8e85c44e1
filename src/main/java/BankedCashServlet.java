/**
 * Subclass of BaseServlet that declares no members, so all of its behaviour is inherited.
 */
public class BankedCashServlet extends BaseServlet {
}

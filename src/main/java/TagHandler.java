/*
 * Abstract strategy that tests whether it matches a DOM element and builds a rendered node for it.
 * reset is invoked from TagHandlerFactory.reset.
 */
import org.w3c.dom.Element;

public abstract class TagHandler {
    public abstract boolean matches(RenderContext context, Element element);

    public abstract RenderedNode createNode(RenderContext context, ElementBox box, AgentCallback agent, int width, int height);

    public abstract void reset();
}

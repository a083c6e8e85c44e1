/*
 * Picks a TagHandler for each element box and records every node it builds. createNode first tries
 * a handler registered under the element's exact node name. If none is registered, it asks each
 * handler in the list, in order, whether it matches. The first hit creates the node, and the
 * element, node and handler are stored together in createdNodes. reset clears those records and
 * resets the handlers in both collections.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class TagHandlerFactory implements NodeFactory {
    private final List handlers;
    private final List createdNodes;
    private final Map handlersByTag;

    public TagHandlerFactory() {
        this.handlers = new ArrayList();
        this.handlersByTag = new HashMap();
        this.createdNodes = new ArrayList();
    }

    @Override
    public RenderedNode createNode(RenderContext context, ElementBox box, AgentCallback agent, int width, int height) {
        Element element = box.getElement();
        // An exact tag-name entry takes priority over any matches() check; keys compare
        // case-sensitively.
        TagHandler handler = ((TagHandler)this.handlersByTag.get(element.getNodeName()));
        if(handler != null) {
            return this.createNodeWith(context, box, agent, width, height, handler);
        }
        Iterator iterator = this.handlers.iterator();
        while(iterator.hasNext()) {
            handler = (TagHandler)iterator.next();
            if(handler.matches(context, box.getElement())) {
                return this.createNodeWith(context, box, agent, width, height, handler);
            }
        }
        // Null means no handler claims the element.
        return null;
    }

    private RenderedNode createNodeWith(RenderContext context, ElementBox box, AgentCallback agent, int width, int height, TagHandler handler) {
        RenderedNode node = handler.createNode(context, box, agent, width, height);
        this.createdNodes.add(new CreatedNode(box.getElement(), node, handler));
        return node;
    }

    @Override
    public void reset() {
        // Prints a marker line to standard output on every reset.
        System.out.println("\n\n***Factory reset()");
        this.createdNodes.clear();
        Iterator handlerIterator = this.handlers.iterator();
        while(handlerIterator.hasNext()) {
            ((TagHandler)handlerIterator.next()).reset();
        }
        Iterator tagHandlerIterator = this.handlersByTag.values().iterator();
        while(tagHandlerIterator.hasNext()) {
            ((TagHandler)tagHandlerIterator.next()).reset();
        }
    }

    /**
     * The listener is accepted but not stored or used.
     */
    @Override
    public void setListener(FactoryListener listener) {
    }
}

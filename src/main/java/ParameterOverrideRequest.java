import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * ParameterOverrideRequest - allows a developer to add or configure parameters in a http servlet wrapper
 */
public class ParameterOverrideRequest extends HttpServletRequestWrapper {

    // Collection of http request parameters, we will use this in our new servlet request
    private final Map<String, String[]> parameters;

    private Map<String, String[]> parameterView = null;

    private final Map<String, Object> attributeObjects = new HashMap<>();

    public ParameterOverrideRequest(final HttpServletRequest aRequest,
                                    final Map<String, String[]> parameters) {
        super(aRequest);

        // Parameters are copied into a TreeMap, so later changes to the caller's map are not seen,
        // and the names are listed in sorted order.
        this.parameters = new TreeMap<>();

        if (parameters != null) {
            this.parameters.putAll(parameters);
        }
    }

    @Override
    public void setAttribute(final String aName, final Object aVal) {
        // Attributes are stored as one-value parameters using toString. A null value removes the attribute.
        if (aVal == null) {
            removeAttribute(aName);
            return;
        }
        this.parameters.put(aName, new String[]{aVal.toString()});
        this.attributeObjects.put(aName, aVal);
        this.parameterView = null;
    }

    @Override
    public void removeAttribute(final String aName) {
        this.parameters.remove(aName);
        this.attributeObjects.remove(aName);
        this.parameterView = null;
    }

    @Override
    public Object getAttribute(final String aName) {
        Object val = null;
        if (this.attributeObjects.containsKey(aName)) {
            return this.attributeObjects.get(aName);
        }
        String[] values = this.parameters.get(aName);

        if (values != null) {
            // Only the first value is returned, so a parameter given several values looks like a
            // single string.
            val = values[0];
        }

        return val;
    }

    /**
     * getParameter - fetches a parameter based on the name of the parameter
     *
     * @param name - name of the parameter to return
     * @return the first value of the parameter, or null if it is not set
     */
    @Override
    public String getParameter(final String name) {
        String returnString = null;
        // Reads only from the override map. Parameters of the wrapped request are never consulted.
        String[] arr = this.getParameterMap().get(name);

        if (arr != null) {
            returnString = arr[0];
        }

        return returnString;
    }

    /**
     * getParameterMap - the map that overrides the parameter map of the wrapped http request
     */
    @Override
    public Map<String, String[]> getParameterMap() {
        if (this.parameterView == null) {
            // The view is copied on first use and copied again after setAttribute or
            // removeAttribute changes the parameters.
            this.parameterView = new TreeMap<>();
            this.parameterView.putAll(this.parameters);
        }

        // Callers get a read-only map, but the String[] arrays inside it are shared and can still
        // be changed.
        return Collections.unmodifiableMap(this.parameterView);
    }

    /**
     * getParameterNames - fetch a enumeration of parameter names for the request parameters
     */
    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(getParameterMap().keySet());
    }

    /**
     * getParameterValues - fetch parameter values by name
     *
     * @param name - name of the parameter to return
     */
    @Override
    public String[] getParameterValues(final String name) {
        return this.getParameterMap().get(name);
    }

}

/*
 * Holds an element name plus a deployed flag that starts false and, once set, stays true.
 */
package org.apache.ddlutils.pck;

public class ElementPck {

    private String elementName;
    private boolean deployed = false;
    
    public ElementPck (String elementName) {
        this.elementName = elementName;
    }

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public boolean isDeployed() {
        return deployed;
    }

    /**
     * Takes no argument, and nothing here clears the flag again.
     */
    public void setDeployed() {
        this.deployed = true;
    }
}

/*
 * Lists the line types a pck file may hold, and each constant records its line's data on the
 * PckObject for that class.
 */
package org.apache.ddlutils.pck;

// обрабатываемые типы строк в pck файле
public enum PckType {
    TYPE (){
        @Override
        void addParams(String[] params, PckObject pckTbp) {
            pckTbp.setHaveType(true);
        }
    },
    
    /**
     * The third token is the attribute name; a line with only two tokens adds an empty name.
     */
    ATTR() {
        @Override
        void addParams(String[] params, PckObject pckTbp) {
            pckTbp.addAttribute(params.length > 2 ? params[2] : "");
        }
    },
    
    IDX() {
        @Override
        void addParams(String[] params, PckObject pckTbp) {
            pckTbp.addIndex(params.length > 2 ? params[2] : ""); 
        }
    },
    
    CONS() {
        @Override
        void addParams(String[] params, PckObject pckTbp) {
            pckTbp.addConstraint(params.length > 2 ? params[2] : ""); 
        }
    },
    CRIT() {
        @Override
        void addParams(String[] params, PckObject pckTbp) {
            pckTbp.addView(params.length > 2 ? params[2] : ""); 
        }
    },
    /**
     * WORKFLOW, STATE and TRANS all set the same workflow flag, so any one of them is enough.
     */
    WORKFLOW(){
    	@Override
        void addParams(String[] params, PckObject pckTbp) {
    		pckTbp.setHaveWorkflowStateTrans(true);
        }
    },
    
    STATE(){
    	@Override
        void addParams(String[] params, PckObject pckTbp) {
    		pckTbp.setHaveWorkflowStateTrans(true);
        }
    },
    
    TRANS(){
    	@Override
        void addParams(String[] params, PckObject pckTbp) {
    		pckTbp.setHaveWorkflowStateTrans(true);
        }
    };
    
    abstract void addParams(String[] params, PckObject pckTbp);

    /**
     * Matches constant names ignoring case and returns null for an unknown token, which parsePck
     * treats as a line to skip.
     */
    public static PckType findObjectType(String type) {

        for (PckType t : PckType.values()) {
            if (t.name().equalsIgnoreCase(type)) {
                return t;
            }
        }

        return null;
    }
    
}

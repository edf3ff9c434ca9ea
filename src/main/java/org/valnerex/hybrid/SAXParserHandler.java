/*
 * Builds nested HashMaps from SAX events: each element becomes a map stored under its name in its
 * parent map. Repeated names become an ArrayList, and elements with text become trimmed strings. A
 * stack of maps tracks the open elements, with the root map at the bottom, and getData returns
 * that root after parsing. Attributes are not read.
 */
package org.valnerex.hybrid;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXParserHandler extends DefaultHandler {
    /**
     * Open element maps with the root at index 0; startDocument must run before any element event.
     */
    ArrayList<Object> stack = new ArrayList<Object>();
    /**
     * Text collected since the last element end.
     */
    StringBuilder inProgress = new StringBuilder();

    public void characters(char[] ch, int start, int length) {
        inProgress.append(ch, start, length);
    }

    public void endDocument() throws SAXException {
        QCConsole.log( "Ended parsing document");
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        try {
        	HashMap currentStack = (HashMap)this.stack.get(this.stack.size()-1);
        	// Obtain parent node from stack
            Integer parentIndex = this.stack.indexOf(currentStack) - 1;
            HashMap parent = (parentIndex > -1)?(HashMap)this.stack.get(parentIndex):null;

            // Attach
            String inProgressTrimmed = inProgress.toString().trim();
            if (inProgressTrimmed.length()>0){
	            Object parentNode = parent.get(qName);
	            if (parentNode!=null)
	            {
	            	// When siblings share a name, the text joins the list and this element's
	            	// placeholder map is removed; e.g. <i>1</i><i>2</i> gives i → ["1","2"].
	            	if (parentNode.getClass().getName().equals("java.util.ArrayList")){
	            		ArrayList arrayNodes = (ArrayList)parentNode;
	            		arrayNodes.add(inProgressTrimmed);
	            		arrayNodes.remove(currentStack);
	            	}else {
	            		parent.put(qName, inProgressTrimmed);
	            	}
	            } else
	            {
	            	parent.put(qName,inProgressTrimmed);
	            }
            }
            Object returnedAttach = parent.get(qName);
            // An element with neither text nor children ends as "" instead of an empty map.
            if (returnedAttach!=null && returnedAttach.getClass().getName().equals("java.util.HashMap") && ((HashMap)returnedAttach).size()<1)
            {
            	// an empty element becomes an empty string rather than an empty HashMap
            	parent.put(qName,"");
            }

            // Prepare for next node
            this.inProgress = new StringBuilder();
        	
            // Pops the closed element whether or not text was attached.
            this.stack.remove(this.stack.size()-1);

        } catch (Exception e) {
            QCConsole.log( "Error in sax parser " + e.getMessage());
        }
    }

    public HashMap<Object,Object> getData(){
        return (HashMap<Object, Object>) this.stack.get(0);
    }

    public void startDocument() throws SAXException {
        QCConsole.log( "Started parsing document");
        this.stack.add(new HashMap());
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        try {
            HashMap parent = (HashMap)this.stack.get(this.stack.size()-1);

            HashMap object = new HashMap();

            // Attach
            Object parentNode = parent.get(qName);
            if (parentNode!=null)
            {
            	ArrayList arrayNodes = null;
            	// A second element with the same name turns the existing value into a list holding
            	// both.
            	if (parentNode.getClass().getName().equals("java.util.ArrayList")){
            		arrayNodes = (ArrayList)parentNode;
            	}else {
            		parent.remove(qName);
            		arrayNodes = new ArrayList();
            		arrayNodes.add(parentNode);
            		parent.put(qName, arrayNodes);
            	}
            	arrayNodes.add(object);
            } else
            {
            	parent.put(qName,object);
            }
            
            this.stack.add(object);

        } catch (Exception e) {
            QCConsole.log( "Error in sax parser: " + e.getMessage());
        }
    }

}

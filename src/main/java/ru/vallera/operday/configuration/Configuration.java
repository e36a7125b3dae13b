/*
 * Reads and writes single named elements of the module's XML settings file, found under the server
 * configuration home in modules/operday/operday.xml. The bean keeps no state: each call builds the
 * path again, parses the whole file from disk and, for writes, saves the whole document back.
 * getPropertyByName returns the text of the first element with the given tag name, or null.
 * setProperty overwrites every matching element or adds a new element under the root, then
 * rewrites the file.
 */
package ru.vallera.operday.configuration;

import java.io.File;

import javax.ejb.Stateless;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.vallera.setretailx.register.GlobalServerVariables;

@Stateless(name = Configuration.JNDI_NAME)
public class Configuration implements ConfigurationLocal{

	private final static String MODULE_CONFIG_FILE_PATH = "operday" + File.separator + "operday.xml";
	
	
	private static final Logger log = LoggerFactory.getLogger(Configuration.class);
	
	@Override
	public String getPropertyByName(String propertyName) {
		try{
			String path = GlobalServerVariables.JBOSS_CONF_HOME + File.separator + "modules" + File.separator + MODULE_CONFIG_FILE_PATH;
			File xmlFile = new File(path);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// внешние сущности в конфиг. файле не разрешаем
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlFile);
			doc.getDocumentElement().normalize();
			// The tag name is matched at any depth of the tree, in document order, not only among
			// the root's children.
			NodeList nodes = doc.getElementsByTagName(propertyName);
			if(nodes != null && nodes.getLength() > 0){
				// Only the first match is used; getTextContent joins the text of all nested
				// children of that element.
				return nodes.item(0).getTextContent();
			}else{
				log.info("Property '"+propertyName+"' not found config file");	
				// Null means both "absent" and, in the catch below, "unreadable", so callers
				// cannot tell the two apart.
				return null;
			}	
		}catch(Exception e){
			// Any failure (missing file, malformed XML, unsupported parser feature) is logged and
			// turned into a null result.
			log.error("Can't read property " + propertyName + " from xml file", e);
			return null;
		}	
	}

	@Override
	public void setProperty(String propertyName, String propertyValue) {
		try{
			String path = GlobalServerVariables.JBOSS_CONF_HOME + File.separator + "modules" + File.separator + MODULE_CONFIG_FILE_PATH;
			File xmlFile = new File(path);		
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// внешние сущности в конфиг. файле не разрешаем
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlFile);
			doc.getDocumentElement().normalize();
			
			NodeList elements = doc.getElementsByTagName(propertyName);
			// No element with this name exists, so a new one is appended as the last child of the
			// root. A name that is not a valid XML name makes createElement throw, and the file is
			// left unchanged.
			if ((elements == null) || (elements.getLength() == 0)) {
				log.debug(String.format("Adding property [name: %s, value: %s]", propertyName, propertyValue)); 
				Element newElement = doc.createElement(propertyName);
				Node newText = doc.createTextNode(propertyValue);
				newElement.appendChild(newText);
				doc.getDocumentElement().appendChild(newElement);
			} else {
				log.debug(String.format("Editing property(ies) with name\"%s\": setting its (their) value to: \"%s\"...", propertyName, propertyValue));
				// Every match is overwritten, nested ones included; setTextContent replaces all
				// children of the element, so child elements inside a matched element are dropped.
				for (int i = 0; i < elements.getLength(); i++) {
					Element element = (Element) elements.item(i);
					element.setTextContent(propertyValue);
				}
			}
			//write the content to xml file
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");			
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(xmlFile);
			String systemIDFiltered = result.getSystemId().replace("%20", " "); // FIRST, let's substitute the "%20" (rep. as " ") -
											// - which may be in path - with a space - so we'll not have any problems...
			result.setSystemId(systemIDFiltered);
			// The file is written only here, after all in-memory edits, so a failure before this
			// step leaves it untouched. Errors are only logged, and the caller receives no signal
			// that the write failed.
			transformer.transform(source, result);

		}catch(Exception e){
			log.error(String.format("An exception was caught while trying to set property [name: %s, bvalue: %s]",propertyName, propertyValue),e);	
		}
	}
}

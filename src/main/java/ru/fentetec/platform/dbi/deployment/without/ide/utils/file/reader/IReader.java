package ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.ddlutils.DeploymentLogger;
import org.apache.ddlutils.logging.LogManager;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Читает объекты одного типа из файлов архива.
 *
 * @param <T> тип прочитанного объекта
 */
public interface IReader<T> {
    DeploymentLogger deploymentLogger = LogManager.getDeploymentLogger(IReader.class);

    /**
     * One JAXB context per bound class, shared by all readers.
     */
    Map<Class<?>, JAXBContext> JAXB_CONTEXTS = new ConcurrentHashMap<>();

    void readObject(String entryName, InputStream entryIS) throws JAXBException;

    void addLog(String msg);

    Map<String, T> getObjects();

    boolean hasObjectsForDeploy();

    /**
     * Unmarshals the stream into clazz whatever the root element is called. The DTD named by a
     * DOCTYPE is not loaded, so mapping files read offline.
     */
    default <E> E readXml(InputStream is, Class<E> clazz) throws JAXBException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader xmlReader = factory.newSAXParser().getXMLReader();
            JAXBContext context = JAXB_CONTEXTS.get(clazz);
            if (context == null) {
                context = JAXBContext.newInstance(clazz);
                JAXB_CONTEXTS.put(clazz, context);
            }
            return context.createUnmarshaller().unmarshal(new SAXSource(xmlReader, new InputSource(is)), clazz).getValue();
        } catch (JAXBException e) {
            throw e;
        } catch (Exception e) {
            throw new JAXBException(e.getMessage(), e);
        }
    }
}

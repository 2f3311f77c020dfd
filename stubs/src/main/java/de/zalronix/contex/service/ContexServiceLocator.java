/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.service;

import de.zalronix.contex.data.icat.Category;
import de.zalronix.contex.dba.TransactionException;
import de.zalronix.contex.dbo.designer.STATUS;
import de.zalronix.contex.dbo.identification.CategoryElement;
import de.zalronix.contex.dbo.identification.DocumentDescriptor;
import de.zalronix.contex.impl.designer.exflow.maps.ParameterMap;
import de.zalronix.contex.impl.identification.service.IdentificationServiceBean;
import de.zalronix.contex.impl.mcat.MCatFlowObject;
import de.zalronix.contex.interfaces.designer.IParameterMap;
import de.zalronix.contex.interfaces.designer.IRemoteDesigner;
import de.zalronix.contex.interfaces.designer.ProcessResult;
import de.zalronix.contex.interfaces.document.CDocument;
import de.zalronix.contex.interfaces.document.service.DocumentPoolService;
import de.zalronix.contex.interfaces.extag.EngineInterface;
import de.zalronix.contex.interfaces.extag.TagMatch;
import de.zalronix.contex.interfaces.icat.ServerTextCategorizer;
import de.zalronix.contex.interfaces.management.IManagedServer;
import de.zalronix.contex.interfaces.match.IFuzzyMatcherEngine;
import de.zalronix.contex.interfaces.mcat.IMCategorizer;
import de.zalronix.contex.interfaces.vcat.IVCCategorizer;
import de.zalronix.contex.service.fuzzy.FuzzyMatcherClient;
import de.zalronix.contex.service.managed.ManagedServerClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Hands out the engine's services by their interface, one instance each. The services of the
 * stand-in engine are built in; any other service interface is looked up with
 * {@link ServiceLoader} (a META-INF/services entry of its stand-in).
 */
public final class ContexServiceLocator {

    private static final ContexServiceLocator INSTANCE = new ContexServiceLocator();

    private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

    private ContexServiceLocator() {
        IManagedServer managedServer = new ManagedServerClient();
        services.put(IManagedServer.class, managedServer);
        services.put(IFuzzyMatcherEngine.class, new FuzzyMatcherClient());
        services.put(ServerTextCategorizer.class, new TextCategorizer());
        services.put(IMCategorizer.class, new MCategorizer());
        services.put(EngineInterface.class, new Extractor());
        services.put(IRemoteDesigner.class, new Designer());
        services.put(DocumentPoolService.class, new DocumentPool());
        services.put(IdentificationServiceBean.class, new IdentificationService());
        services.put(IVCCategorizer.class, new FormTypeCategorizer(managedServer));
    }

    public static ContexServiceLocator getInstance() {
        return INSTANCE;
    }

    public static Object getServiceBean(Class<?> type) {
        return INSTANCE.getService(type);
    }

    /** The service for that interface; fails when the engine has none. */
    public synchronized Object getService(Class<?> type) {
        Object service = services.get(type);
        if (service == null) {
            Iterator<?> found = ServiceLoader.load(type).iterator();
            if (!found.hasNext()) {
                throw new IllegalArgumentException("No engine service for " + type.getName());
            }
            service = found.next();
            services.put(type, service);
        }
        return service;
    }

    /** Categoriser of texts; no categories are learnt, so it finds none. */
    static final class TextCategorizer implements ServerTextCategorizer {

        public de.zalronix.lingua.categorizer.Category[] reliableCategorize(long master, long subcat, CDocument doc) {
            return new de.zalronix.lingua.categorizer.Category[0];
        }
    }

    /** Multi-categoriser; no trees are defined, so it finds no category. */
    static final class MCategorizer implements IMCategorizer {

        public Category[] categorize(long master, long tree, CDocument doc, MCatFlowObject flow) {
            return new Category[0];
        }
    }

    /** Extraction; no extraction trees are defined, so it finds no tag match. */
    static final class Extractor implements EngineInterface {

        public ArrayList<TagMatch> analyzeDocument(long master, long tree, CDocument doc) {
            return new ArrayList<TagMatch>();
        }

        public ArrayList<TagMatch> analyzeDocument(String mastername, String namespace, CDocument doc) {
            return new ArrayList<TagMatch>();
        }
    }

    /** Designer; a process has no states here, so it ends with the parameters it was given. */
    static final class Designer implements IRemoteDesigner {

        public ProcessResult execute(long processId, String masterName, Hashtable parameters) {
            final IParameterMap result = new ParameterMap(parameters);
            return new ProcessResult() {
                public IParameterMap getParameter() {
                    return result;
                }
            };
        }
    }

    /** Document pool; no document enters it, so every document id is unknown. */
    static final class DocumentPool implements DocumentPoolService {

        public void setUser(long documentPoolId, String loginName) throws TransactionException {
            throw unknown(documentPoolId);
        }

        public void setStatus(long documentPoolId, STATUS status, boolean force) throws TransactionException {
            throw unknown(documentPoolId);
        }

        public boolean setComment(long documentPoolId, String comment) {
            return false;
        }

        private static TransactionException unknown(long documentPoolId) {
            return new TransactionException("No document with id " + documentPoolId + " in the pool");
        }
    }

    /** Identification; keeps the document descriptors stored per master, each at its category path. */
    static final class IdentificationService implements IdentificationServiceBean {

        private static final long serialVersionUID = 1L;

        private final Map<Long, List<CategoryElement>> elements = new HashMap<Long, List<CategoryElement>>();

        public synchronized List<CategoryElement> getAvailableCategories(long master) {
            List<CategoryElement> list = elements.get(master);
            return list == null ? new ArrayList<CategoryElement>() : new ArrayList<CategoryElement>(list);
        }

        public synchronized CategoryElement getCategoryElementByMasterAndPath(long master, String path) {
            for (CategoryElement element : getAvailableCategories(master)) {
                if (path == null ? element.getPath() == null : path.equals(element.getPath())) {
                    return element;
                }
            }
            return null;
        }

        public synchronized List<CategoryElement> getAvailableCategoryDescriptors(long master) {
            return getAvailableCategories(master);
        }

        public synchronized void storeDocumentDescriptor(long master, long subcat, DocumentDescriptor docType, String parentPath) {
            List<CategoryElement> list = elements.get(master);
            if (list == null) {
                list = new ArrayList<CategoryElement>();
                elements.put(master, list);
            }
            CategoryElement existing = getCategoryElementByMasterAndPath(master, parentPath);
            if (existing != null) {
                list.remove(existing);
            }
            list.add(new CategoryElement(subcat, parentPath, docType));
        }
    }

    /** Form-type categoriser; synchronising needs a master the engine knows. */
    static final class FormTypeCategorizer implements IVCCategorizer {

        private final IManagedServer managedServer;

        FormTypeCategorizer(IManagedServer managedServer) {
            this.managedServer = managedServer;
        }

        public void synchronize(long master) throws Exception {
            if (managedServer.getMasterNameForId(master) == null) {
                throw new TransactionException("No master with id " + master);
            }
        }
    }
}

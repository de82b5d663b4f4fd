// Stand-in for the workflow server's client: the server itself, in-process, with its data shared per server address.
package ch.dunes.model.client;

import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.resource.ResourceElementContent;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowContent;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.login.LoginException;

import org.apache.commons.lang.StringUtils;

/**
 * The data of each server address ("host:8230") lives in static maps, so every client connected
 * to the same address, before or after, sees the same categories, elements and workflows. Like
 * a remote server, it hands out copies: changing a returned object changes nothing stored until
 * it is passed back through an insert or update call. Every data call needs a connection.
 */
public class VSOFactoryClient {

    private static final Map<String, ServerData> SERVERS = new ConcurrentHashMap<String, ServerData>();

    /**
     * The stored data of one server address, in insertion order. The lock is the instance.
     */
    private static final class ServerData {
        final Map<String, ResourceElementCategory> categories = new LinkedHashMap<String, ResourceElementCategory>();
        final Map<String, ResourceElement> elements = new LinkedHashMap<String, ResourceElement>();
        // workflow category id -> workflow id -> saved workflow content
        final Map<String, Map<String, byte[]>> workflows = new LinkedHashMap<String, Map<String, byte[]>>();
    }

    private boolean notificationEnabled;
    private boolean cacheEnabled = true;
    private volatile ServerData server;

    public VSOFactoryClient(boolean notificationEnabled) {
        this.notificationEnabled = notificationEnabled;
    }

    /**
     * Any user with a non-blank username and a non-null password may log in; the empty password is
     * allowed.
     */
    public void connect(String address, UserToken userToken) throws RemoteException, LoginException,
            DunesServerException {
        if (StringUtils.isBlank(address)) {
            throw new RemoteException("Invalid server address '" + address + "'");
        }
        if (userToken == null || StringUtils.isBlank(userToken.getUsername()) || userToken.getPassword() == null) {
            throw new LoginException("Invalid username or password for " + address);
        }
        server = SERVERS.computeIfAbsent(address, a -> new ServerData());
    }

    /**
     * The connection a plug-in running inside the server uses; here the same as connect.
     */
    public void connectInternal(String address, UserToken userToken) throws RemoteException, LoginException,
            DunesServerException {
        connect(address, userToken);
    }

    public boolean isConnected() {
        return server != null;
    }

    public void disconnect() throws RemoteException, DunesServerException {
        server = null;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * Kept only as a flag: this in-process server sends no notifications and caches nothing.
     */
    public void setNotificationEnabled(boolean notificationEnabled) {
        this.notificationEnabled = notificationEnabled;
    }

    // ---- resource element categories

    public List<ResourceElementCategory> getRootResourceElementCategorys() throws RemoteException,
            DunesServerException {
        return getResourceElementCategorys(null);
    }

    /**
     * The children of the given category, each carrying copies of its elements. An unsaved parent
     * (no id) has no children.
     */
    public List<ResourceElementCategory> getResourceElementCategorys(ResourceElementCategory parent)
            throws RemoteException, DunesServerException {
        ServerData data = connected();
        synchronized (data) {
            List<ResourceElementCategory> result = new ArrayList<ResourceElementCategory>();
            for (ResourceElementCategory category : data.categories.values()) {
                ResourceElementCategory categoryParent = category.getParentResourceElementCategory();
                boolean child = parent == null ? categoryParent == null
                        : categoryParent != null && categoryParent.getId().equals(parent.getId());
                if (child) {
                    result.add(readCategory(data, category));
                }
            }
            return result;
        }
    }

    /**
     * Stores a copy under a new id; a parent category, if set, must already be stored.
     */
    public ResourceElementCategory insertResourceElementCategory(ResourceElementCategory category)
            throws RemoteException, DunesServerException {
        ServerData data = connected();
        synchronized (data) {
            ResourceElementCategory stored = copy(category);
            stored.setId(UUID.randomUUID().toString());
            if (category.getParentResourceElementCategory() != null) {
                stored.setParentResourceElementCategory(storedCategory(data,
                        category.getParentResourceElementCategory()));
            }
            stored.setResourceElements(new ArrayList<ResourceElement>());
            data.categories.put(stored.getId(), stored);
            return readCategory(data, stored);
        }
    }

    // ---- resource elements

    /**
     * Stores a copy, with its content, under a new id; its category must already be stored.
     */
    public ResourceElement insertResourceElement(ResourceElement element) throws RemoteException,
            DunesServerException {
        ServerData data = connected();
        synchronized (data) {
            ResourceElement stored = copy(element);
            stored.setId(UUID.randomUUID().toString());
            stored.setResourceElementCategory(storedCategory(data, element.getResourceElementCategory()));
            data.elements.put(stored.getId(), stored);
            return copy(stored);
        }
    }

    /**
     * A copy of the stored element, or null for a null or unknown id.
     */
    public ResourceElement getResourceElementForId(String id) throws RemoteException, DunesServerException {
        ServerData data = connected();
        synchronized (data) {
            ResourceElement stored = id == null ? null : data.elements.get(id);
            return stored == null ? null : copy(stored);
        }
    }

    /**
     * Replaces the stored element of the same id: its name, MIME type and category, and the
     * given content, whose length becomes the content size.
     */
    public void updateResourceElementWithContent(ResourceElement element, ResourceElementContent content)
            throws RemoteException, DunesServerException {
        ServerData data = connected();
        synchronized (data) {
            if (element.getId() == null || !data.elements.containsKey(element.getId())) {
                throw new DunesServerException("No resource element with id '" + element.getId() + "'");
            }
            ResourceElement stored = copy(element);
            stored.setResourceElementCategory(storedCategory(data, element.getResourceElementCategory()));
            byte[] bytes = content == null ? null : content.getContent();
            stored.getResourceElementContent().setContent(bytes == null ? null : bytes.clone());
            stored.setContentSize(bytes == null ? 0 : bytes.length);
            data.elements.put(stored.getId(), stored);
        }
    }

    public void deleteResourceElement(ResourceElement element) throws RemoteException, DunesServerException {
        ServerData data = connected();
        synchronized (data) {
            if (element.getId() == null || data.elements.remove(element.getId()) == null) {
                throw new DunesServerException("No resource element with id '" + element.getId() + "'");
            }
        }
    }

    // ---- workflows

    /**
     * Copies of the workflows stored in the category, in insertion order, as saved when inserted.
     */
    public List<Workflow> getWorkflows(WorkflowCategory category) throws RemoteException, DunesServerException {
        ServerData data = connected();
        String categoryId = categoryId(category);
        synchronized (data) {
            List<Workflow> result = new ArrayList<Workflow>();
            Map<String, byte[]> stored = data.workflows.get(categoryId);
            if (stored != null) {
                for (byte[] content : stored.values()) {
                    result.add(readWorkflow(content));
                }
            }
            return result;
        }
    }

    /**
     * Stores the given saved content under the workflow's category. Refuses a workflow id that is
     * already stored and a content that was never saved; names are not checked here.
     */
    public Workflow insertNewWorkflow(Workflow workflow, WorkflowContent content, String comment)
            throws RemoteException, DunesServerException {
        ServerData data = connected();
        String categoryId = categoryId(workflow.getWorkflowCategory());
        if (content == null || content.getContent() == null) {
            throw new DunesServerException("The content of workflow '" + workflow.getName() + "' is not saved");
        }
        synchronized (data) {
            for (Map<String, byte[]> stored : data.workflows.values()) {
                if (stored.containsKey(workflow.getId())) {
                    throw new DunesServerException("A workflow with id '" + workflow.getId() + "' already exists");
                }
            }
            byte[] bytes = content.getContent().clone();
            data.workflows.computeIfAbsent(categoryId, c -> new LinkedHashMap<String, byte[]>())
                    .put(workflow.getId(), bytes);
            return readWorkflow(bytes);
        }
    }

    // ---- helpers

    private ServerData connected() throws DunesServerException {
        ServerData data = server;
        if (data == null) {
            throw new DunesServerException("Not connected");
        }
        return data;
    }

    private static String categoryId(WorkflowCategory category) throws DunesServerException {
        if (category == null || category.getId() == null) {
            throw new DunesServerException("Invalid workflow category: it has no id");
        }
        return category.getId();
    }

    /**
     * The stored instance of a category the caller holds, found by id.
     */
    private static ResourceElementCategory storedCategory(ServerData data, ResourceElementCategory category)
            throws DunesServerException {
        ResourceElementCategory stored = category == null || category.getId() == null ? null
                : data.categories.get(category.getId());
        if (stored == null) {
            throw new DunesServerException("Unknown resource element category '"
                    + (category == null ? null : category.getName()) + "'");
        }
        return stored;
    }

    /**
     * A copy of the stored category filled with copies of its elements.
     */
    private static ResourceElementCategory readCategory(ServerData data, ResourceElementCategory stored)
            throws DunesServerException {
        ResourceElementCategory result = copy(stored);
        List<ResourceElement> elements = new ArrayList<ResourceElement>();
        for (ResourceElement element : data.elements.values()) {
            if (element.getResourceElementCategory().getId().equals(stored.getId())) {
                elements.add(copy(element));
            }
        }
        result.setResourceElements(elements);
        return result;
    }

    /**
     * The workflow as it was saved, carrying the same content.
     */
    private static Workflow readWorkflow(byte[] content) throws DunesServerException {
        Workflow workflow = (Workflow) deserialize(content);
        workflow.getWorkflowContent().setContent(content.clone());
        return workflow;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Serializable> T copy(T object) throws DunesServerException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new DunesServerException("Cannot copy " + object, e);
        }
        return (T) deserialize(bytes.toByteArray());
    }

    private static Object deserialize(byte[] bytes) throws DunesServerException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new DunesServerException("Cannot read stored data", e);
        }
    }
}

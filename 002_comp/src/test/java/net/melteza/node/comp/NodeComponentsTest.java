/*
 * Tests NodeComponent and NodeHeartbeatComponent against an in-process HTTP server that plays the
 * mothership. Each test builds components with mocked OSGi services and calls doPeriodicWork
 * directly. It then reads the requests the server recorded, in arrival order. Registration is a
 * POST to /api/node with a JSON body of uri, type and root, and the heartbeat is a PUT to
 * /api/node/heartbeat/<id>. The reply status can be switched per test to drive failure logging.
 */
package net.melteza.node.comp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.sun.net.httpserver.HttpServer;
import net.melteza.comp.AsyncPeriodicWorkerComponent;

import org.json.JSONObject;
import org.junit.jupiter.api.*;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.log.LogService;

class NodeComponentsTest {

    /**
     * Each request is stored as method, URI and body joined by spaces; registration() splits it
     * back apart.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final List<AsyncPeriodicWorkerComponent> components = new ArrayList<>();
    private final LogService log = mock(LogService.class);
    private HttpServer mothership;
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile int status = 200;

    @BeforeEach
    void startMothership() throws IOException {
        // Port 0 lets the system pick a free port, and the system property set below points the
        // components at whichever port was picked.
        mothership = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mothership.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes()));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        mothership.start();
        System.setProperty("node.mothership", "http://127.0.0.1:" + mothership.getAddress().getPort() + "/api/node");
    }

    @AfterEach
    void stop() {
        // Stops every component built in the test before the server goes away.
        components.forEach(AsyncPeriodicWorkerComponent::deactivate);
        mothership.stop(0);
    }

    @Test
    void registrationCarriesUriTypeAndRoot() throws Exception {
        // Three registrations in turn: connector root plus a configured type, nothing set at all,
        // then type only from the system property.
        node(new Hashtable<>(Map.of("root", "/api")), Map.of("type", "edge")).doPeriodicWork();
        node(null, Map.of()).doPeriodicWork();
        System.setProperty("node.type", "core");
        node(null, Map.of()).doPeriodicWork();
        // Cleared so the property does not leak into later tests in the same JVM.
        System.clearProperty("node.type");

        JSONObject configured = registration();
        // The uri joins the local host address with the port the mocked HttpService reference
        // reports.
        assertEquals("http://" + InetAddress.getLocalHost().getHostAddress() + ":8181", configured.get("uri"));
        assertEquals("edge", configured.get("type"));
        assertEquals("/api", configured.get("root"));
        JSONObject defaults = registration();
        // With no configuration and no system property, type falls back to "unknown" and root to
        // "/services".
        assertEquals("unknown", defaults.get("type"));
        assertEquals("/services", defaults.get("root"));
        assertEquals("core", registration().get("type"));
    }

    @Test
    void rootChangeIsCarriedByTheNextRegistrationEvenWithANodeId() throws Exception {
        NodeComponent node = node(null, Map.of("nodeId", "n1"));
        // Even though the node already has an id, a root change makes the next doPeriodicWork post
        // a registration.
        node.rootChanged("/moved");
        node.doPeriodicWork();

        assertEquals("/moved", registration().get("root"));
    }

    @Test
    void configuredNodeIdIsHandedOutAndStopsRegistration() throws Exception {
        NodeComponent node = node(null, Map.of("nodeId", "n1"));
        node.doPeriodicWork();

        assertEquals("n1", node.getNodeId());
        // The queue stays empty because a configured nodeId means nothing is posted.
        assertNull(requests.poll());
    }

    @Test
    void heartbeatPutsTheNodeIdAndNothingWithoutOne() throws Exception {
        NodeComponent node = node(null, Map.of("nodeId", "n1"));
        NodeHeartbeatComponent heartbeat = heartbeat(node);
        heartbeat.doPeriodicWork();
        node.rootChanged("/moved");
        heartbeat.doPeriodicWork();
        heartbeat(node(null, Map.of())).doPeriodicWork();

        // Only one PUT is expected. After rootChanged the second heartbeat sends nothing, and
        // neither does the heartbeat of a node without an id.
        assertEquals("PUT /api/node/heartbeat/n1 ", requests.poll());
        assertNull(requests.poll());
    }

    @Test
    void errorStatusAndUnreachableMothershipAreWarnings() throws Exception {
        NodeHeartbeatComponent heartbeat = heartbeat(node(null, Map.of("nodeId", "n1")));
        // From here the server answers 500, so the registration below is logged as a warning with
        // no exception attached.
        status = 500;
        node(null, Map.of()).doPeriodicWork();
        verify(log).log(eq(LogService.LOG_WARNING), startsWith("Failed"), isNull());

        // With the server stopped, the heartbeat's connection fails and its IOException is logged
        // as a warning.
        mothership.stop(0);
        heartbeat.doPeriodicWork();
        verify(log).log(eq(LogService.LOG_WARNING), startsWith("Sending heartbeat"), any(IOException.class));
    }

    private JSONObject registration() {
        // A limit of 3 keeps any spaces inside the JSON body in the last part.
        String[] request = requests.poll().split(" ", 3);
        assertEquals("POST /api/node", request[0] + " " + request[1]);
        return new JSONObject(request[2]);
    }

    @SuppressWarnings("unchecked")
    private NodeComponent node(Dictionary<String, Object> connector, Map<String, Object> properties) throws Exception {
        Configuration configuration = mock(Configuration.class);
        // A null connector means the configuration has no properties, which leaves root at its
        // default.
        when(configuration.getProperties()).thenReturn(connector);
        ConfigurationAdmin configAdmin = mock(ConfigurationAdmin.class);
        when(configAdmin.getConfiguration("com.eclipsesource.jaxrs.connector", null)).thenReturn(configuration);
        ServiceReference<org.osgi.service.http.HttpService> httpService = mock(ServiceReference.class);
        when(httpService.getProperty("org.osgi.service.http.port")).thenReturn("8181");

        NodeComponent node = new NodeComponent();
        node.bindConfigurationAdmin(configAdmin);
        node.bindHttpService(httpService);
        node.bindLogService(log);
        // The services are bound before activate, as the tests expect them to be in place when the
        // node starts.
        node.activate(config(NodeComponent.Config.class, properties));
        components.add(node);
        return node;
    }

    private NodeHeartbeatComponent heartbeat(NodeComponent node) {
        NodeHeartbeatComponent heartbeat = new NodeHeartbeatComponent();
        heartbeat.bindNodeService(node);
        heartbeat.bindLogService(log);
        heartbeat.activate(config(NodeHeartbeatComponent.Config.class, Map.of()));
        components.add(heartbeat);
        return heartbeat;
    }

    /** The component property type as SCR hands it in: the given properties, else the defaults. */
    private static <T> T config(Class<T> type, Map<String, Object> properties) {
        // Each annotation method answers with the property of its own name, else its declared
        // default, or null if it has none.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> properties.getOrDefault(method.getName(), method.getDefaultValue())));
    }
}

/*
 * Registers this node with a central HTTP endpoint. activate collects the target URL, the
 * timeouts, the node type and the address this node serves on, then starts a background worker.
 * That worker POSTs the registration map as JSON on a 10000 interval after a 10000 startup delay.
 * rootChanged updates the root and clears nodeId, which re-arms posting. Other components, such as
 * the heartbeat sender, read getNodeId from their own threads.
 */
package net.melteza.node.comp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;
import net.melteza.admin.root.RootListener;
import net.melteza.comp.AsyncPeriodicWorkerComponent;
import net.melteza.node.api.NodeService;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.http.HttpService;
import org.osgi.service.log.LogService;

@Component(
    configurationPolicy = ConfigurationPolicy.OPTIONAL,
    service = {RootListener.class, NodeService.class},
    configurationPid = "net.melteza.node"
)
public class NodeComponent extends AsyncPeriodicWorkerComponent implements RootListener, NodeService {

    private CloseableHttpClient client;
    private String port;
    private String type;
    private RequestConfig requestConfig;
    private String mothership;
    // Volatile because it is written in activate and rootChanged but read on the worker thread and
    // by getNodeId callers.
    private volatile String nodeId;
    // Built once in activate and reused by every send; sendRequest only replaces its body.
    private HttpPost request;

    // Holds uri, type and root. It is serialized whole on each send, so a root stored later goes
    // out with the next post.
    private Map<String, Object> registrationData = new HashMap<>();

    @Activate
    public void activate(Config config) throws UnknownHostException, JSONException {
        // Setup request config
        this.requestConfig =
            RequestConfig.custom()
                .setConnectionRequestTimeout(config.socketTimeout())
                .setConnectTimeout(config.socketTimeout())
                .setSocketTimeout(config.socketTimeout())
                .build();

        // The node.mothership system property overrides the built-in default URL.
        this.mothership = System.getProperty("node.mothership");

        if (this.mothership == null) {
            this.mothership = "http://mothership:8080/api/node";
        }

        // Create client
        this.client = HttpClients.createDefault();

        // NodeId
        this.nodeId = config.nodeId();

        // Node Type
        this.type = config.type();

        // Without a configured type, the node.type system property is used, then unknown.
        if (this.type == null) {
            this.type = System.getProperty("node.type", "unknown");
        }

        // Create Request
        this.request = new HttpPost(mothership);
        this.request.setConfig(requestConfig);
        this.request.addHeader(new BasicHeader("Content-Type", "application/json"));

        // Set registration info
        InetAddress host = InetAddress.getLocalHost();
        registrationData.put("uri", new StringBuilder("http://").append(host.getHostAddress()).append(":").append(port).toString());
        registrationData.put("type", type);

        // Start worker thread to send registration
        Map<String, Object> workerConfig = new HashMap<>();
        workerConfig.put("worker.name", "Node Registrar");
        workerConfig.put("worker.interval", 10000L);
        workerConfig.put("worker.startupDelay", 10000L);

        // Called after every field above is set, so the worker starts with the client, request and
        // registration data in place.
        super.activate(workerConfig);
    }

    @Override @Deactivate
    public void deactivate() {
        // The client is closed first; a close failure is swallowed so super.deactivate still runs.
        try {
            if (client != null) {
                client.close();
            }
        }
        catch (IOException e) {
            // Ignored
        }

        super.deactivate();
    }

    @Override
    public String getNodeId() {
        return this.nodeId;
    }

    // Overrides for worker configuration
    @Override
    protected void doPeriodicWork() {
        // Registration repeats every interval while nodeId is null. A configured nodeId suppresses
        // it until rootChanged clears it.
        if (nodeId == null) {
            // Send Initial Request
            sendRequest();
        }
    }

    @Override
    public void rootChanged(String root) {
        this.registrationData.put("root", root);

        // With nodeId null, the next tick posts the registration again and NodeHeartbeatComponent
        // sends nothing until an id is present.
        this.nodeId = null;
    }

    // Reads root from the com.eclipsesource.jaxrs.connector configuration and falls back to
    // /services when it has no properties. Properties lacking a root key store null, and an
    // IOException leaves root unset with only an error logged.
    @Reference(unbind="-")
    public void bindConfigurationAdmin(ConfigurationAdmin configAdmin) {
        try {
            Configuration configuration = configAdmin.getConfiguration("com.eclipsesource.jaxrs.connector", null);

            if (configuration != null && configuration.getProperties() != null) {
                this.registrationData.put("root", configuration.getProperties().get("root"));
            }
            else {
                this.registrationData.put("root", "/services");
            }
        }
        catch (IOException e) {
            this.log(LogService.LOG_ERROR, "Could not get resource root configuration");
        }
    }

    // The override only carries the dynamic, optional reference annotation; unbindLogService is
    // matched by name and both delegate to the superclass.
    @Override
    @Reference(policy=ReferencePolicy.DYNAMIC, cardinality=ReferenceCardinality.OPTIONAL)
    public void bindLogService(LogService log) {
        super.bindLogService(log);
    }

    @Override
    public void unbindLogService(LogService log) {
        super.unbindLogService(log);
    }

    @Reference(unbind="-")
    public void bindHttpService(ServiceReference<HttpService> httpService) {
        // The cast requires the port property to be a String; any other type throws
        // ClassCastException.
        this.port = (String) httpService.getProperty("org.osgi.service.http.port");
    }

    @SneakyThrows
    private void sendRequest() {
        // Build Request
        EntityBuilder builder = EntityBuilder.create();
        builder.setText(new JSONObject(this.registrationData).toString());

        request.setEntity(builder.build());

        // Send Request
        try (CloseableHttpResponse response = this.client.execute(request)) {
            log(LogService.LOG_DEBUG, new StringBuilder()
                .append("Response from heartbeat: ")
                .append(response.getStatusLine().getStatusCode())
                .append(" '")
                .append(response.getStatusLine().getReasonPhrase())
                .append("'")
                .toString()
            );

            // Statuses of 400 and above get a warning in addition to the debug line.
            if (response.getStatusLine().getStatusCode() >= 400) {
                log(LogService.LOG_WARNING, new StringBuilder()
                    .append("Failed to send heartbeat: ")
                    .append(response.getStatusLine().getStatusCode())
                    .append(" '")
                    .append(response.getStatusLine().getReasonPhrase())
                    .append("'")
                    .toString()
                );
            }
        }
        catch (Exception e) {
            log(LogService.LOG_WARNING, "Node service caught unexpected exception", e);
        }
    }

    public @interface Config {
        String nodeId();

        String type();

        int socketTimeout() default 10000;
    }
}

/*
 * Sends a periodic heartbeat for this node. Each tick reads the current id from NodeService and,
 * when one exists, issues a body-less PUT to the mothership URL followed by /heartbeat/ and the
 * id. The client and PUT are created once in activate and reused, and only the URI changes per
 * tick. The mothership URL uses the same system property and default as registration.
 */
package net.melteza.node.comp;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;
import net.melteza.comp.AsyncPeriodicWorkerComponent;
import net.melteza.node.api.NodeService;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.log.LogService;

@Component(
    immediate=true,
    configurationPolicy=ConfigurationPolicy.OPTIONAL,
    configurationPid="net.melteza.node.heartbeat"
)
public class NodeHeartbeatComponent extends AsyncPeriodicWorkerComponent {
    private CloseableHttpClient client;
    private HttpPut request;
    private String mothership;
    private NodeService nodeService;

    @Activate
    public void activate(Config config) {
        // heartbeatTimeout, default 10000 ms, bounds connection leasing, connecting and reading
        // alike.
        RequestConfig requestConfig =
            RequestConfig.custom()
                .setConnectionRequestTimeout(config.heartbeatTimeout())
                .setConnectTimeout(config.heartbeatTimeout())
                .setSocketTimeout(config.heartbeatTimeout())
                .build();

        this.mothership = System.getProperty("node.mothership");

        if (this.mothership == null) {
            this.mothership = "http://mothership:8080/api/node";
        }

        this.client = HttpClients.createDefault();

        // Created without a URI, because doPeriodicWork sets one right before each send.
        this.request = new HttpPut();

        // The PUT carries no body. Only the path, set on each send, identifies the node.
        this.request.setConfig(requestConfig);

        Map<String, Object> workerConfig = new HashMap<>();
        workerConfig.put("worker.name", "Node Heartbeat");
        // The interval comes from configuration, default 10000, while the startup delay is fixed
        // at 10000.
        workerConfig.put("worker.interval", config.heartbeatInterval());
        workerConfig.put("worker.startupDelay", 10000L);

        super.activate(workerConfig);
    }

    @Override @Deactivate
    public void deactivate() {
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

    // Overrides for worker configuration
    @Override
    protected void doPeriodicWork() {
        // Read fresh each tick, so an id cleared by rootChanged stops heartbeats until one is
        // present again.
        String nodeId = this.nodeService.getNodeId();

        if (nodeId != null) {
            this.request.setURI(URI.create(new StringBuilder(mothership).append("/heartbeat/").append(nodeId).toString()));
            sendHeartbeat();
        }
    }

    /**
     * As a static reference with no unbind method, it is bound before activate, and losing the
     * service deactivates this component.
     */
    @Reference(unbind="-")
    public void bindNodeService(NodeService nodeService) {
        // Its node id is read on each tick, so a changed or cleared id reaches the heartbeat.
        this.nodeService = nodeService;
    }

    /**
     * Only adds the dynamic, optional reference annotation; both methods delegate to the
     * superclass.
     */
    @Override
    @Reference(policy=ReferencePolicy.DYNAMIC, cardinality=ReferenceCardinality.OPTIONAL)
    public void bindLogService(LogService log) {
        super.bindLogService(log);
    }

    @Override
    public void unbindLogService(LogService log) {
        super.unbindLogService(log);
    }

    @SneakyThrows
    private void sendHeartbeat() {
        // Each response is closed, and failures and exceptions are only logged for the next tick
        // to retry.
        try (CloseableHttpResponse response = client.execute(request)) {
            log(LogService.LOG_DEBUG, new StringBuilder()
                .append("Response from heartbeat: ")
                .append(response.getStatusLine().getStatusCode())
                .append(" '")
                .append(response.getStatusLine().getReasonPhrase())
                .append("'")
                .toString()
            );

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
            log(LogService.LOG_WARNING, "Sending heartbeat threw unexpected exception", e);
        }
    }

    public @interface Config {
        long heartbeatInterval() default 10000L;

        /**
         * Milliseconds, applied to all three request timeouts.
         */
        int heartbeatTimeout() default 10000;
    }
}

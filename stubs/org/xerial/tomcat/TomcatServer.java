// Stand-in for the maker's Tomcat library: hands on to embedded Tomcat.
package org.xerial.tomcat;

import java.io.File;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.core.StandardServer;
import org.apache.catalina.startup.Tomcat;

public class TomcatServer
{
    private final TomcatServerConfiguration config;
    private final Tomcat                    tomcat = new Tomcat();

    public TomcatServer(TomcatServerConfiguration config) {
        this.config = config;
    }

    /**
     * Starts Tomcat with its base folder and an HTTP connector on the configured port.
     */
    public void start() throws TomcatException {
        tomcat.setBaseDir(new File(config.catalinaBase).getAbsolutePath());
        tomcat.setPort(config.port);
        // a port that cannot be bound fails the start
        tomcat.getConnector().setThrowOnFailure(true);
        tomcat.getHost();
        // web applications load Jasper and the servlet classes from the loader of this class
        tomcat.getServer().setParentClassLoader(TomcatServer.class.getClassLoader());
        // as all other Tomcat threads, its utility threads do not keep the program running
        ((StandardServer) tomcat.getServer()).setUtilityThreadsAsDaemon(true);
        try {
            tomcat.start();
        }
        catch (LifecycleException e) {
            throw new TomcatException(e);
        }
    }

    /**
     * Serves the web application folder docBase at the context path.
     */
    public void addContext(String contextPath, String docBase) {
        tomcat.addWebapp(contextPath, docBase);
    }

    /**
     * Stops Tomcat and frees its port.
     */
    public void stop() throws TomcatException {
        try {
            tomcat.stop();
            tomcat.destroy();
        }
        catch (LifecycleException e) {
            throw new TomcatException(e);
        }
    }
}

// Stand-in for the maker's Tomcat library: where the embedded server keeps its files, and its port.
package org.xerial.tomcat;

public class TomcatServerConfiguration
{
    String catalinaBase;
    int    port;

    public void setCatalinaBase(String catalinaBase) {
        this.catalinaBase = catalinaBase;
    }

    public void setPort(int port) {
        this.port = port;
    }
}

package net.syralia.devconfig.config;

import net.syralia.util.net.IPAddress;

/**
 * One static route of an InternetProfile: destination network, netmask, gateway and metric.
 */
class SRoute {
    private IPAddress destNet;
    private IPAddress netmask;
    private IPAddress gateway;
    private int metric;

    public IPAddress getDestNet() { return destNet; }
    public void setDestNet(IPAddress destNet) { this.destNet = destNet; }

    public IPAddress getNetmask() { return netmask; }
    public void setNetmask(IPAddress netmask) { this.netmask = netmask; }

    public IPAddress getGateway() { return gateway; }
    public void setGateway(IPAddress gateway) { this.gateway = gateway; }

    public int getMetric() { return metric; }
    public void setMetric(int metric) { this.metric = metric; }

    /**
     * Returns a new SRoute holding the same four values.
     */
    public SRoute getRoute() {
        SRoute route = new SRoute();
        route.setRoute(this);
        return route;
    }

    /**
     * Takes all four values from route.
     */
    public void setRoute(SRoute route) {
        destNet = route.destNet;
        netmask = route.netmask;
        gateway = route.gateway;
        metric = route.metric;
    }
}

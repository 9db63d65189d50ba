/*
 * Holds one topology edge as plain integer ids (feature, edge, start and end node, leftEdge and
 * rightEdge) plus a name, with -1 marking an unset id.
 */
package com.elnotra.core.mapengine.topo;

public class Edge {

    public static final String TAG = "Edge";

    public int featureId;
    public int edgeId;
    public int startNode, endNode;
    public int leftEdge, rightEdge;
    public String name;

    public Edge() {
        featureId = -1;
        edgeId = -1;
        startNode = -1;
        endNode = -1;
        leftEdge = -1;
        rightEdge = -1;
        name = "";
    }

    public Edge(int fid, int eid, int sn, int en, int le, int re, String na) {
        featureId = fid;
        edgeId = eid;
        startNode = sn;
        endNode = en;
        leftEdge = le;
        rightEdge = re;
        name = na;
    }

    public void copy(Edge e) {
        this.featureId = e.featureId;
        this.edgeId = e.edgeId;
        this.startNode = e.startNode;
        this.endNode = e.endNode;
        this.leftEdge = e.leftEdge;
        this.rightEdge = e.rightEdge;
        this.name = e.name;
    }

    /**
     * Orders by edgeId alone, so edges with edgeId 3 and 3 compare as 0 even when their nodes
     * differ.
     */
    public int compareTo(Edge e) {
        return (this.edgeId < e.edgeId ? -1 : (this.edgeId > e.edgeId ? 1 : 0));
    }

    /**
     * Prints only edgeId and the node and edge links; featureId and name are left out.
     */
    public String toString() {
        String s = String.format("id: %d - sn: %d - en: %d - le: %d - re: %d", edgeId, startNode, endNode, leftEdge, rightEdge);
        return s;
    }
}

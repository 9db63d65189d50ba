package com.elnotra.core.mapengine.geometry;

import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.TList;
import com.elnotra.core.ds.TQueue;
import com.elnotra.core.mapengine.GEGeometryOperation;
import com.elnotra.core.mapengine.GERect2D;


/**
 * Polygon that keeps, next to its ring list, a containment tree of the rings; a ring's nesting
 * depth in that tree decides whether it counts as a shell or a hole.
 */
public class GEPolygonStringX extends  GEPolygonString {

    public static final String TAG = "GEPolygonStringX";

    // Part: topology

    protected class NODE {
        GELineString	    ring;
        GERect2D			mbr;
        NODE				child;
        NODE				sibling;
        /**
         * Holds the previous link in the chain: the real parent when this node is a first child,
         * otherwise the previous sibling; null only for mRoot.
         */
        NODE				parent;
    };

    protected NODE			mRoot;


    // Part: constructor
    // --------------------------------------------------------------------
    // Constructor/Destructor
    public GEPolygonStringX() {
        mRoot = null;
    }

    public GEPolygonStringX(GEPolygonString pols) throws GEGeometryException {
        GELineString ls;
        // Rings are first clipped to the input's own bounding rectangle; the cast assumes the
        // intersection yields a GEPolygonString.
        GEPolygonString pols2 = (GEPolygonString)decomposeToSimple(pols);
        int id, sz = (pols2 == null) ? 0 : pols2.getNumParts();
        for (int i=0; i < sz; i++) {
            ls = (GELineString)pols2.getRingN(i).clone();
            // super.addRing skips this class's closed/simple check; an id below 0 aborts
            // construction with code 4.
            id = super.addRing(ls);
            ls.initBlocks();
            if ( id < 0 ) {
                throw new GEGeometryException(4);
            }
            makeRingTopo(ls);
        }

        // clear all processed block
        for (int i=0; i < sz; i++) {
            ls = mArrGeometry.getAt(i); 	// rings
            ls.clearBlocks();
        }

        return;
    }

    // Part: Calculation
    // --------------------------------------------------------------------
    // Calculation
    public /*virtual*/ GEGeometry normalize() {
        // supposed valid polygon
        if ( mRoot == null )
            return null;

        TQueue<NODE> q = new TQueue<NODE>();
        NODE node, child;

        // insert all roots to the queue
        for (node = mRoot; node != null; node = node.sibling)
            q.push(node);
        while ( !q.isEmpty() ) {
            node = q.top();	q.pop();
            // Odd depth means a hole. A hole is reversed only when it turns the same way as the
            // ring that holds it, so running this twice changes nothing more.
            int nLevel = getLevel(node);
            if ( (nLevel % 2) != 0 ) {
                // odd level -> back along the siblings to the first child, whose parent holds it
                NODE first = node;
                while ( first.parent.child != first )
                    first = first.parent;
                if ( node.ring.orientation() * first.parent.ring.orientation() > 0 )
                    node.ring.reverse();
            }

            // push all the children to the queue
            for (child = node.child; child != null; child = child.sibling)
                q.push(child);
        }

        return null;
    }

    public GEGeometry polygonNormalize() {
        if ( mRoot == null )
            return null;

        TQueue<NODE> q = new TQueue<NODE>();
        NODE node;
        Object pos;
        GEPolygonString pols;
        Ref<Object> refPos =  new Ref<>();

        TList<GEPolygonString> lstPols = new TList<GEPolygonString>();
        node = mRoot;
        pols = null;
        q.push(node);	// node: top of tree
        while ( !q.isEmpty() ) {
            // Each dequeued node becomes the shell of one output polygon, and rings from its child
            // chain become its holes.
            node = q.top();	q.pop();
            NODE save = node;
            pols = new GEPolygonString();
            pols.addRing((GELineString)node.ring.clone());
            if ( node.child != null ) {
                node = node.child; 	 // it must be a hole
                pols.addRing((GELineString)node.ring.clone());
                if ( node.child != null ) // have child
                    q.push(node.child);

                if ( node.sibling != null ) { // add all sibling
                    while ( node.sibling != null ) {
                        node = node.sibling;
                        pols.addRing((GELineString)node.ring.clone());
                        if ( node.child != null )
                            q.push(node.child);
                    }
                }
            }
            if ( save.sibling != null )
                q.push(save.sibling);
            lstPols.addTail(pols);
        }

        // No polygons gives null, one is returned as is, and two or more are wrapped in a
        // GEMultiPolygon.
        if ( lstPols.isEmpty() ) {
            lstPols.destroy();
            return null;
        }

        // check if this polygon or multipolygon
        GEGeometry geom;
        if ( lstPols.getCount() == 1 ) {
            pols = (GEPolygonString)lstPols.getHead();
            geom = pols;
        } else {
            GEMultiPolygon mpols = new GEMultiPolygon();
            for ( pos = lstPols.getHeadPosition(); pos != null; ) {
                refPos.set(pos);
                pols = lstPols.getNext(refPos);
                pos = refPos.get();
                mpols.addGeometry(pols);
            }
            geom = mpols;
        }

        // clean
        lstPols.destroy();

        return geom;
    }

    public /*virtual*/ GEGeometry decomposeToSimple(GEPolygonString pols) {
        GEGeometry geom;

        if (pols == null || pols.isEmpty())
            return null;

        // Returns null on null or empty input; otherwise the polygon is intersected with a closed
        // rectangle built from its own MBR.
        GERect2D rcMbr = pols.getMBR(); // rectangle
        GEPolygonString pols2 = new GEPolygonString();
        GELineString ls = new GELineString();
        ls.add(rcMbr.left, rcMbr.top); 		// p0 - top left
        ls.add(rcMbr.right, rcMbr.top);		// p1 - top right
        ls.add(rcMbr.right, rcMbr.bottom);	// p2 - bottom right
        ls.add(rcMbr.left, rcMbr.bottom);		// p3 - bottom left
        ls.add(rcMbr.left, rcMbr.top);			// p0 - top left (close)
        pols2.addRing(ls);

        // intersection
        geom = GEGeometryOperation.intersection(pols, pols2);
        pols2.destroy();

        return geom;
    }

    // Part: Edit
    // --------------------------------------------------------------------

    // virtual method
    public /*virtual*/ void empty() {
        super.empty();
        emptyTree(mRoot);
        mRoot = null;
    }

    public /*virtual*/ int addRing(GELineString gel) {
        // verify ring
        if ( !gel.isClose() || !gel.isSimple() ) {
            return -1;
        }

        int id = super.addRing(gel);
        makeRingTopo(gel);
        return id;
    }

    public /*virtual*/ void removeRing(int pos) {
        // find the ring
        NODE n = (NODE)findPos(pos);
        super.removeRing(pos);

        destroyAt(n);
    }

    /*virtual*/ public void destroy() {
        empty();
        super.destroy();
    }

    // Part: state
    // --------------------------------------------------------------------

    public /*virtual*/ boolean isValid() {
        // Valid only with exactly one outer ring whose holes contain no further rings.
        if ( mRoot == null || mRoot.sibling != null )
            return false;

        if ( mRoot.child != null ) {
            boolean ret = true;
            NODE node = mRoot.child;
            while ( node != null ) {
                if ( node.child != null )
                    return false;

                if ( node.sibling != null )
                    node = node.sibling;
                else
                    break;
            }

            return ret;
        }

        return true;
    }

    public /*virtual*/ int getGeometryTypeID() {
        return 9;
    }

    @Override
    public /*virtual*/ double getArea() {
        // Even depths add and odd depths subtract; shell 100 with hole 20 holding island 5 gives
        // 100 - 20 + 5 = 85.
        double a = 0.0; // the final area
        TQueue<NODE> q = new TQueue<NODE>();
        NODE child;


        // insert all roots to the queue
        for (NODE node = mRoot; node != null; node = node.sibling)
            q.push(node);
        while ( !q.isEmpty() ) {
            NODE node = q.top();	q.pop();
            int nLevel = getLevel(node);
            if ( (nLevel % 2) != 0 )
                // odd level -> hole, subtract its area
                a -= node.ring.getArea();
            else
                a += node.ring.getArea();


            // push all the children to the queue
            for (child = node.child; child != null; child = child.sibling)
                q.push(child);
        }

        return a;
    }


    // Part: GEGeometry
    // --------------------------------------------------------------------
    public /*virtual*/ GEGeometry clone()
    {
        // addRing dispatches to this class's override, so the copy rebuilds its own tree and drops
        // rings that fail the closed/simple check.
        GEPolygonString	pols = new GEPolygonStringX();
        for (int i=0; i < getNumParts(); i++)
            pols.addRing((GELineString)getRingN(i).clone());
        return pols;
    }

    // Part: Operation
    // --------------------------------------------------------------------
    private void emptyTree(NODE node) {
        if (node != null) {
            emptyTree(node.child);
            emptyTree(node.sibling);
        }
    }
    private void makeRingTopo(GELineString gel) {
        NODE n2, node = null;
        NODE n = new NODE();
        GERect2D rcMbr = gel.getMBR();
        n.child = null;
        n.sibling = null;
        n.parent = null;
        n.ring = gel;
        n.mbr = rcMbr;

        if ( mRoot == null ) {
            // this is the first node add
            mRoot = n;
            return;
        }
        // there is at least one node on the topology tree
        // if they do not intersect, make it at root level
        // if they do intersect, one in the other
        // make one the child of the other at any level
        for (node = mRoot; node != null; ) {

            // Disjoint MBRs cannot nest, so the containment test is skipped for this node.
            if ( !node.mbr.isIntersect(rcMbr) ) {	// differ mbr
                if ( node.sibling != null )
                    node = node.sibling;
                else {
                    // n may already be linked after adopting rings; appending it here too would
                    // link it twice.
                    if ( n.child == null && n.parent == null && n.sibling == null ) {
                        // make it the last sibling of the linked list
                        node.sibling = n;
                        n.parent = node;
                    }
                    node = null;
                }
                continue;
            }

            // The new ring lies inside this one, so it is compared against this node's children
            // next.
            if ( node.ring.isContain(gel) ) {	// location: hole
                if ( node.child != null )
                    node = node.child; // go deeper
                else {
                    node.child = n;
                    n.parent = node;
                    break;
                }
            } else if ( gel.isContain(node.ring) ) {
                // the new node become the parent of this node
                // insert into the first place in the children of this element
                if ( n.child != null ) {
                    n2 = node.parent;
                    n2.sibling = node.sibling;

                    n.child.parent = node;
                    node.parent = n;
                    node.sibling = n.child;
                    n.child = node;
                    // continue with next sibling at parent level
                    node = n2.sibling;
                    if ( node != null )
                        node.parent = n2;
                } else {
                    // First adoption: n takes node's place in whichever link pointed to it, and
                    // node becomes n's only child.
                    if ( node.parent == null )
                        mRoot = n;
                    else if ( node.parent.child == node )
                        node.parent.child = n;
                    else
                        node.parent.sibling = n;

                    n.child = node;
                    n.sibling = node.sibling;
                    n.parent = node.parent;
                    node.sibling = null;
                    node.parent = n;
                    // continue with next sibling
                    node = n.sibling;
                    if ( node != null )
                        node.parent = n;
                }
            } else { // visit next
                if ( node.sibling != null )
                    node = node.sibling;
                else {
                    if ( n.child == null && n.parent == null && n.sibling == null ) {
                        // make it the last sibling of the linked list
                        node.sibling = n;
                        n.parent = node;
                    }
                    node = null;
                }
            }
        }
    }

    /**
     * Unlinks n and splices its children into its place in the tree.
     */
    private void removeAt(NODE n) {
        NODE n2, n3, n4;

        n2 = n.parent;
        n3 = n.child;
        n4 = n.sibling;
        // First check parent node
        if ( n2 == null ) {
            // Removing a root-level node: its children move up to root level, and n's siblings are
            // appended after the last of them.
            if ( n3 == null ) { // no child
                if ( n4 == null )
                    mRoot = null;   // no sibling
                else {
                    // have sibling
                    n4.parent = null;
                    mRoot = n4;
                }
            } else {
                n3.parent = null;
                n2 = n3;
                if ( n4 != null ) { // have sibling
                    while ( n2.sibling != null )
                        n2 = n2.sibling;
                    n2.sibling = n4;
                    n4.parent = n2;
                }
                mRoot = n3;
            }
            return;
        }

        if ( n2.child == n ) { // remove the first child
            if ( n3 != null ) { // have child
                n2.child = n3; // first position
                n3.parent = n2;
                while ( n3.sibling != null )
                    n3 = n3.sibling;
                n3.sibling = n4; // assign sibling
                if ( n4 != null )
                    n4.parent = n3;
            } else { // not have child
                n2.child = n4;
                if ( n4 != null )
                    n4.parent = n2;
            }
        } else {
            // n is a later sibling: its children take its place in the chain, followed by n's
            // former siblings.
            if ( n3 != null ) { // have child
                n2.sibling = n3;
                n3.parent = n2;
                while ( n3.sibling != null )
                    n3 = n3.sibling;
                n3.sibling = n4; // assign sibling
                if ( n4 != null )
                    n4.parent = n3;
            } else {
                n2.sibling = n4;
                if ( n4 != null )
                    n4.parent = n2;
            }
        }
    }

    private void destroyAt(NODE n)
    {
        removeAt(n);
    }

    /**
     * Counts child links on the path up to mRoot; sibling links add no depth. For mRoot, its child
     * A and A's sibling B, B has level 1.
     */
    private int getLevel(NODE n) {
        NODE n2, n3;
        int nLevel;

        n2 = n3 = n;
        nLevel = 0;
        // n must be reachable from mRoot, otherwise n3.parent eventually becomes null.
        while ( n2 != mRoot ) {
            n2 = n3.parent;
            if ( n2.child == n3 ) {
                nLevel++;
            }
            n3 = n2;
        }

        return nLevel;
    }

    /**
     * Returns null for an out-of-range index or when no node holds that ring; rings are matched by
     * reference.
     */
    private Object findPos(int nIndex) {
        int sz = getNumParts();

        if ( nIndex < 0 || nIndex >= sz )
            return null;

        GELineString l = getRingN(nIndex);

        TQueue<NODE> q = new TQueue<NODE>();
        Object ret = null;
        NODE node, child;

        // insert all roots to the queue
        for (node = mRoot; node != null; node = node.sibling)
            q.push(node);
        while ( !q.isEmpty() ) {
            node = q.top();	q.pop();
            if ( node.ring == l ) {
                ret = node;
                break;
            }

            // push all the children to the queue
            for (child = node.child; child != null; child = child.sibling)
                q.push(child);
        }

        return ret;
    }

    /**
     * Matches by reference, so a ring with equal coordinates that is a different object gives -1.
     */
    protected int findIndex(GELineString gel) {
        int ret = -1;
        int sz = getNumParts();

        for (int i=0; i < sz; i++) {
            if ( getRingN(i) == gel ) {
                ret = i;
                break;
            }
        }

        return ret;
    }
}

package com.elnotra.core.mapengine;

import com.elnotra.core.mapengine.geometry.GEGeometry;
import com.elnotra.core.mapengine.geometry.GELineString;
import com.elnotra.core.mapengine.geometry.GEPolygonString;
import java.util.ArrayList;
import java.util.List;

/**
 * Static geometry operations on polygon strings.
 */
public class GEGeometryOperation {

	/**
	 * The common part of two polygons, each read with the even-odd rule over all its rings, as a
	 * GEPolygonString of simple closed rings (shells and holes alike, each with the inside on its
	 * left), or null when the polygons do not overlap. Crossing rings come out split into simple
	 * ones.
	 */
	public static GEGeometry intersection(GEPolygonString pols1, GEPolygonString pols2) {
		if (pols1.isEmpty() || pols2.isEmpty())
			return null;
		List<double[]> segs = new ArrayList<>();
		addSegments(pols1, segs);
		addSegments(pols2, segs);
		GERect2D rc = new GERect2D(pols1.getMBR());
		rc.expandTo(pols2.getMBR());
		double scale = Math.max(rc.width(), rc.height()), tol = scale * 1e-9, eps = scale * 1e-7;

		// Every segment is cut wherever another one meets it, and a piece is kept when the common
		// part lies on exactly one side of it.
		List<double[]> verts = new ArrayList<>();
		List<int[]> edges = new ArrayList<>();
		for (double[] a : segs) {
			List<Double> ts = new ArrayList<>();
			ts.add(0.0);
			ts.add(1.0);
			for (double[] b : segs)
				if (b != a)
					cuts(a, b, tol, ts);
			java.util.Collections.sort(ts);
			for (int k = 0; k + 1 < ts.size(); k++) {
				double t0 = ts.get(k), t1 = ts.get(k + 1);
				int v0 = vertex(verts, at(a, t0), tol), v1 = vertex(verts, at(a, t1), tol);
				if (v0 == v1)
					continue;
				double[] m = at(a, (t0 + t1) / 2);
				double dx = a[2] - a[0], dy = a[3] - a[1], len = Math.hypot(dx, dy);
				boolean inL = inside(pols1, pols2, m[0] - eps * dy / len, m[1] + eps * dx / len);
				boolean inR = inside(pols1, pols2, m[0] + eps * dy / len, m[1] - eps * dx / len);
				int[] e = inL ? new int[] {v0, v1} : new int[] {v1, v0};
				if (inL != inR && find(edges, e[0], e[1]) < 0)
					edges.add(e);
			}
		}

		// Rings are traced with the inside on the left, turning at each vertex onto the first
		// edge clockwise from the way back.
		GEPolygonString pols = new GEPolygonString();
		boolean[] used = new boolean[edges.size()];
		for (int s = 0; s < edges.size(); s++) {
			if (used[s])
				continue;
			GELineString ls = new GELineString();
			int cur = s;
			ls.add(verts.get(edges.get(s)[0])[0], verts.get(edges.get(s)[0])[1]);
			while (cur >= 0 && !used[cur]) {
				used[cur] = true;
				int[] e = edges.get(cur);
				ls.add(verts.get(e[1])[0], verts.get(e[1])[1]);
				double back = angle(verts.get(e[1]), verts.get(e[0])), best = 10;
				cur = -1;
				for (int k = 0; k < edges.size(); k++) {
					int[] f = edges.get(k);
					if (used[k] && k != s || f[0] != e[1])
						continue;
					double turn = back - angle(verts.get(f[0]), verts.get(f[1]));
					turn = turn <= 0 ? turn + 2 * Math.PI : turn;
					if (turn < best) {
						best = turn;
						cur = k;
					}
				}
			}
			if (ls.getNumPoints() > 3 && ls.isClose())
				pols.addRing(ls);
			else
				ls.destroy();
		}
		if (pols.isEmpty()) {
			pols.destroy();
			return null;
		}
		return pols;
	}

	private static void addSegments(GEPolygonString pols, List<double[]> segs) {
		for (int i = 0; i < pols.getNumParts(); i++) {
			GELineString ls = pols.getRingN(i);
			for (int j = 0; j + 1 < ls.getNumPoints(); j++) {
				Point2D p = ls.getAt(j), q = ls.getAt(j + 1);
				if (p.x != q.x || p.y != q.y)
					segs.add(new double[] {p.x, p.y, q.x, q.y});
			}
		}
	}

	/** Adds the positions along a where b crosses, touches or overlaps it. */
	private static void cuts(double[] a, double[] b, double tol, List<Double> ts) {
		double bx = a[2] - a[0], by = a[3] - a[1], dx = b[2] - b[0], dy = b[3] - b[1];
		double cx = b[0] - a[0], cy = b[1] - a[1], den = bx * dy - by * dx, len2 = bx * bx + by * by;
		if (Math.abs(den) <= 1e-12 * len2) {
			if (Math.abs(cx * by - cy * bx) / Math.sqrt(len2) > tol)
				return;
			addCut(ts, (cx * bx + cy * by) / len2);
			addCut(ts, ((b[2] - a[0]) * bx + (b[3] - a[1]) * by) / len2);
			return;
		}
		double t = (cx * dy - cy * dx) / den, u = (cx * by - cy * bx) / den;
		if (u >= -1e-12 && u <= 1 + 1e-12)
			addCut(ts, t);
	}

	private static void addCut(List<Double> ts, double t) {
		if (t > 0 && t < 1)
			ts.add(t);
	}

	private static double[] at(double[] a, double t) {
		return new double[] {a[0] + t * (a[2] - a[0]), a[1] + t * (a[3] - a[1])};
	}

	private static int vertex(List<double[]> verts, double[] p, double tol) {
		for (int i = 0; i < verts.size(); i++)
			if (Math.abs(verts.get(i)[0] - p[0]) <= tol && Math.abs(verts.get(i)[1] - p[1]) <= tol)
				return i;
		verts.add(p);
		return verts.size() - 1;
	}

	private static int find(List<int[]> edges, int v0, int v1) {
		for (int i = 0; i < edges.size(); i++)
			if (edges.get(i)[0] == v0 && edges.get(i)[1] == v1)
				return i;
		return -1;
	}

	private static double angle(double[] from, double[] to) {
		return Math.atan2(to[1] - from[1], to[0] - from[0]);
	}

	private static boolean inside(GEPolygonString pols1, GEPolygonString pols2, double x, double y) {
		return pols1.isContain(x, y) && pols2.isContain(x, y);
	}
}

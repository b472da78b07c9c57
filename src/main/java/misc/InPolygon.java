package misc;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Point;

/**
 * Point-in-polygon test by ray casting; all working state is static, so check is not reentrant and
 * concurrent calls overwrite each other's fields.
 */
public class InPolygon {

	
	protected static Point point;
	protected static Point raypoint; // luch
	protected static ArrayList<Point> polygon; // mnogougolnik
	protected static int crosses = 0; // schetchik peresechenii

	public InPolygon(Point point, ArrayList<Point> polygon) {
	}
	
	/**
	 * Metod dlya proverki
	 * 
	 * @param _point Tochka kotoraya proveryaetsa
	 * @param _polygon Mnogougolnik
	 * @return true - tochka v mogougolnike (vklyuchaya granicu), ostalnoe false
	 */
	public static boolean check(Point _point, ArrayList<Point> _polygon) {
		point = new Point(_point.x, _point.y);
		raypoint = new Point(point.x + 1, point.y);
		// Works on a copy because closing the ring and edgeCross both append points to the list.
		polygon = (ArrayList<Point>) _polygon.clone();
		crosses = 0;
		
		// esli mnogougolnik ne zamknut
		if (polygon.get(0) != polygon.get(polygon.size() - 1)) {
			polygon.add(polygon.get(0));
		}

		// metod luchi
		// proveraem lejit li tochka na granice mnogougolnika		
		// esli da, to delo v shliape)
		for (int i = 0; i < polygon.size() - 1; ++i) {
			// Boundary points count as inside and return before any ray counting.
			if (pointCrossEdge(polygon.get(i), polygon.get(i + 1), point)) {
				return true;
			}
		}
		// proveraem peresecya li luch (do beskonechnosti) granicu	
		setRaypoint();
		edgeCross();
		// An odd number of crossings means inside.
		if (crosses % 2 == 1) {
			return true;
		}

		return false;
	}

	/**
	 * Sdvigaet raypoint pravee vseh vershin mnogougolnika
	 */
	protected static void setRaypoint() {
		// Moves the ray end past the largest x, so the segment point..raypoint reaches beyond the
		// polygon like an infinite ray to the right.
		for (int i = 0; i < polygon.size(); ++i) {
			if (polygon.get(i).x > raypoint.x) {
				raypoint.x = polygon.get(i).x;
			}
		}
		++raypoint.x;
	}

	/**
	 * Opredelyaet skolko raz luch peresechet granicu (tochki na luche ne vhodjat)
	 */
	protected static void edgeCross() {
		// Appends the second vertex so that vertex i+1 exists for every i, including the closing
		// vertex.
		polygon.add(polygon.get(1));

		for (int i = 1; i < polygon.size() - 1; ++i) {

			// Luch cherez vershinu
			if (pointCrossEdge(point, raypoint, polygon.get(i))
					&& !pointCrossEdge(point, raypoint, polygon.get(i + 1))) {
				// A ray through a vertex crosses only when the neighbouring vertices lie on
				// opposite sides of the ray line.
				if (sign(det(point, polygon.get(i), polygon.get(i - 1))) != sign(det(
						point, polygon.get(i), polygon.get(i + 1)))) {
					++crosses;
				}
			}
			// Reber na luche
			else if (pointCrossEdge(point, raypoint, polygon.get(i))
					&& pointCrossEdge(point, raypoint, polygon.get(i - 1))
					&& !pointCrossEdge(point, raypoint, polygon.get(i + 1))) {
				// For an edge lying on the ray, compares the vertices before and after that run to
				// see whether the boundary passes through.
				Point rayLinePoint = new Point(point.x + 1, point.y);
				if (sign(det(point, rayLinePoint, polygon.get(i - 1))) != sign(det(point, rayLinePoint,
								polygon.get(i + 1)))) {
					++crosses;
				}
			}
			// Obichnii sluchai
			else {
				Point rayLinePoint = new Point(point.x + 1, point.y);
				// Edges that touch the ray at an endpoint are left to the vertex and collinear
				// cases, so each crossing is counted once.
				if (edgeCrossEdge(polygon.get(i), polygon.get(i + 1), point, raypoint)
						&& ((!pointCrossEdge(point, raypoint, polygon.get(i - 1)) 
								|| (i > 2 && !pointCrossEdge(point, raypoint, polygon.get(i - 2)))
								&& !pointCrossEdge(point, raypoint, polygon.get(i - 3))	
								&& i > 1 && sign(det(point, rayLinePoint, polygon.get(i - 1))) != sign(det(
										point, rayLinePoint, polygon.get(i - 2)))))
						&& !pointCrossEdge(point, raypoint, polygon.get(i + 1))) {
					++crosses;
				}
			}
		}
	}

	/**
	 * Proveraet lejit li tochka na otrezke
	 * 
	 * @param start & stop Krainii tochki otrezka
	 * @param check Tochka v kotoroi proveraem
	 * @return true - Tochka lejit na otrezke (vklyuchaya krainie), ostalnoe false
	 */
	protected static boolean pointCrossEdge(Point start, Point stop, Point check) {
		// Zero cross product means collinear; the bounding box limits the match to the segment
		// itself, endpoints included.
		if ((det(start, stop, check) == 0) && Math.min(start.x, stop.x) <= check.x
				&& check.x <= Math.max(start.x, stop.x)
				&& Math.min(start.y, stop.y) <= check.y
				&& check.y <= Math.max(start.y, stop.y)) {
			return true;
		}

		return false;
	}

	/**
	 * Opredelyaet peresechyutsa li otrezki
	 * 
	 * @param start1 & stop1 Krainii tochki 1 otrezka
	 * @param start2 & stop2 Krainii tochki 2 otrezka
	 * @return true - otrezki peresekautsa (vklyuchaya krainie), ostalnoe false
	 */
	protected static boolean edgeCrossEdge(Point start1, Point stop1, Point start2, Point stop2) {
		// Proper crossing needs strict sign changes both ways; touching or collinear overlap is
		// caught by the endpoint checks.
		if ((sign(det(start1, stop1, start2)) != sign(det(start1, stop1,stop2)))
				&& (sign(det(start2, stop2, start1)) != sign(det(start2, stop2, stop1)))
				|| pointCrossEdge(start1, stop1, start2) || pointCrossEdge(start1, stop1, stop2)
				|| pointCrossEdge(start2, stop2, start1) || pointCrossEdge(start2, stop2, stop1)) {
			return true;
		}

		return false;
	}

	/**
	 * Vektornoe proizvedenie
	 * 
	 * @param start, stop Krainii tochki otrezka 
	 * @param check Tochka dlya kotoroi opredelyaem vektornoe proizvedenie
	 * @return Vektornoe proizvedenie (start->stop) x (start->check)
	 */
	protected static int det(Point start, Point stop, Point check) {
		// Twice the signed triangle area; for (0,0),(1,0),(0,1) it gives 1, positive when check is
		// left of start->stop.
		return (start.x * (stop.y - check.y) + stop.x * (check.y - start.y) + check.x
				* (start.y - stop.y));
	}

	/**
	 * Znak chisla vozrashaet
	 * 
	 * @param x chislo
	 * @return 0 либо -1 либо 1
	 */
	protected static int sign(int x) {
		if (x == 0) {
			return 0;
		} else if (x > 0) {
			return 1;
		} else {
			return -1;
		}
	}

}

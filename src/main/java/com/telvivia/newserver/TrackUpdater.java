/*
 * Tracks race cars on a pixel map of a track and ranks them by distance travelled along it. The
 * constructor flood-fills one background region of the map to value 2, then takes the shortest
 * cross-section of track at the start point as every car's first segment and as the finish line.
 * Each addPosition call that lands on a track pixel (value 1) in a new pixel replaces the car's
 * current cross-section with the shortest one there. It then adds the signed distance between the
 * old and new segment midpoints, counting a lap when that step crosses the start segment.
 * getPlayersOrder reorders the shared cars array in place, so all per-car lookups search it by id.
 */
package com.telvivia.newserver;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Comparator;
import java.util.PriorityQueue;

public class TrackUpdater {

	private Car[] cars;
	private int numberOfCars;
	/**
	 * Row-major pixel values at index y * width + x; 1 marks track, and colourMap rewrites one
	 * region of 0 to 2 in the caller's array.
	 */
	private int[] map;
	private int width, height, heightM;
	/**
	 * Real units per pixel on each axis; transformRealToPixel is given the reciprocal to turn a
	 * real coordinate into a pixel index.
	 */
	private double scaleFactorX, scaleFactorY;
	private Segment startSegment;

	/**
	 * Pulls segment endpoints just inside the first and last pixel of a run, so they do not sit
	 * exactly on a pixel border.
	 */
	public static final double EPSILON = 1E-6;

	public TrackUpdater(int[] carIDs, int[] map, int width, int height,
			int widthM, int heightM, double x0, double y0) {
		this.map = map;
		this.width = width;
		this.height = height;
		colourMap();
		this.heightM = heightM;
		this.scaleFactorX = ((double) widthM / width);
		this.scaleFactorY = ((double) heightM / height);
		// Needs the scale factors and the coloured map set above, because the segment search reads
		// the values beyond each run of track pixels.
		startSegment = getMinSegment(x0, y0);
		numberOfCars = carIDs.length;
		cars = new Car[numberOfCars];
		for (int i = 0; i < numberOfCars; i++) {
			cars[i] = new Car(carIDs[i], x0, y0);
			cars[i].setCurrentSegment(startSegment);
			cars[i].setLastSegment(startSegment);
		}
	}

	/**
	 * Scanline flood fill: seeds from the first 0 pixel in row-major order, paints each row span
	 * west and east to 2, and queues 0 pixels directly above and below.
	 */
	private void colourMap() {
		int pos = 0;
		PriorityQueue<Integer> queue = new PriorityQueue<Integer>();
		// With no 0 pixel, pos ends at width * height, which maps to row height; getMapValue
		// returns -1 there, so nothing is painted.
		while (pos < width * height && map[pos] != 0)
			pos++;
		queue.add(pos);
		while (!queue.isEmpty()) {
			pos = queue.poll();
			int x = pos % width;
			int y = pos / width;
			// The same pixel can be queued more than once, so this check skips entries already
			// painted to 2.
			if (getMapValue(y, x) == 0) {
				int e = x, w = x;
				setMapValue(y, x, 2);
				if (getMapValue(y - 1, x) == 0)
					queue.add((y - 1) * width + x);
				if (getMapValue(y + 1, x) == 0)
					queue.add((y + 1) * width + x);

				while (getMapValue(y, w - 1) == 0) {
					w--;
					setMapValue(y, w, 2);
					if (getMapValue(y - 1, w) == 0)
						queue.add((y - 1) * width + w);
					if (getMapValue(y + 1, w) == 0)
						queue.add((y + 1) * width + w);
				}

				while (getMapValue(y, e + 1) == 0) {
					e++;
					setMapValue(y, e, 2);
					if (getMapValue(y - 1, e) == 0)
						queue.add((y - 1) * width + e);
					if (getMapValue(y + 1, e) == 0)
						queue.add((y + 1) * width + e);
				}

			}
		}
	}

	private void setMapValue(int y, int x, int value) {
		map[y * width + x] = value;
	}

	/**
	 * Off-map reads return -1, which stops every walk and neighbour test at the map edge.
	 */
	private int getMapValue(int y, int x) {
		if (y < 0 || y >= height)
			return -1;
		if (x < 0 || x >= width)
			return -1;
		return map[y * width + x];
	}

	/**
	 * Truncates toward zero, e.g. pos 3.7 with scaleFactor 2 gives pixel 7.
	 */
	public int transformRealToPixel(double pos, double scaleFactor) {
		return (int) (pos * scaleFactor);
	}

	/**
	 * Walks from the pixel under (xr, yr) both ways along dir while pixels are 1 and returns the
	 * real-coordinate segment spanning that run, or null.
	 */
	public Segment getSegmentByDirection(double xr, double yr, Direction dir) {
		Segment seg = null;
		int px1, px2;
		px1 = px2 = transformRealToPixel(xr, 1 / scaleFactorX);
		int py1, py2;
		py1 = py2 = transformRealToPixel(yr, 1 / scaleFactorY);
		int val1, val2;
		double x1, y1, x2, y2, slope, offset;
		switch (dir) {
		case VERTICAL:
			while (getMapValue(py1 - 1, px1) == 1)
				py1--;
			while (getMapValue(py2 + 1, px2) == 1)
				py2++;
			val1 = getMapValue(py1 - 1, px1);
			val2 = getMapValue(py2 + 1, px2);
			// The pixels just past the two ends must differ, e.g. 2 on one side and 0 or -1 on the
			// other, so that the run spans from one region to a different one.
			if (val1 != val2) {
				x2 = x1 = xr;
				// With 0.5 units per pixel and rows 10 to 13, the segment runs from y 5.000001 to
				// 6.999999.
				y1 = py1 * scaleFactorY + EPSILON;
				y2 = (py2 + 1) * scaleFactorY - EPSILON;
				seg = new Segment(x1, y1, x2, y2);

			}
			break;
		case HORIZONTAL:
			while (getMapValue(py1, px1 - 1) == 1)
				px1--;
			while (getMapValue(py2, px2 + 1) == 1)
				px2++;
			val1 = getMapValue(py1, px1 - 1);
			val2 = getMapValue(py2, px2 + 1);
			if (val1 != val2) {
				y2 = y1 = yr;
				x1 = px1 * scaleFactorX + EPSILON;
				x2 = (px2 + 1) * scaleFactorX - EPSILON;
				seg = new Segment(x1, y1, x2, y2);
			}
			break;
		// Diagonal where x and y grow together; one pixel step on each axis per move.
		case OBLIQUE_LEFT:
			while (getMapValue(py1 - 1, px1 - 1) == 1) {
				px1--;
				py1--;
			}
			while (getMapValue(py2 + 1, px2 + 1) == 1) {
				px2++;
				py2++;
			}
			val1 = getMapValue(py1 - 1, px1 - 1);
			val2 = getMapValue(py2 + 1, px2 + 1);
			if (val1 != val2) {
				// The line through (xr, yr) rises one pixel in y per pixel in x, and the endpoints
				// are clipped to the run's pixel bounds.
				slope = scaleFactorY / scaleFactorX;
				offset = yr - xr * slope;
				x1 = px1 * scaleFactorX + EPSILON;
				y1 = slope * x1 + offset;
				// If the left pixel edge puts y1 above the first pixel, the top edge is used
				// instead and the right end is taken at the last pixel's right edge.
				if (y1 < py1 * scaleFactorY) {
					y1 = py1 * scaleFactorY + EPSILON;
					x1 = (y1 - offset) / slope;
					x2 = (px2 + 1) * scaleFactorX - EPSILON;
					y2 = slope * x2 + offset + EPSILON;
				} else {
					y2 = (py2 + 1) * scaleFactorY - EPSILON;
					x2 = (y2 - offset) / slope;
				}
				seg = new Segment(x1, y1, x2, y2);
			}
			break;
		// Diagonal where y falls as x grows, clipped in the same way as OBLIQUE_LEFT.
		case OBLIQUE_RIGHT:
			while (getMapValue(py1 + 1, px1 - 1) == 1) {
				px1--;
				py1++;
			}
			while (getMapValue(py2 - 1, px2 + 1) == 1) {
				px2++;
				py2--;
			}
			val1 = getMapValue(py1 + 1, px1 - 1);
			val2 = getMapValue(py2 - 1, px2 + 1);
			if (val1 != val2) {
				slope = -scaleFactorY / scaleFactorX;
				offset = yr - xr * slope;
				x1 = px1 * scaleFactorX + EPSILON;
				y1 = slope * x1 + offset + EPSILON;
				if (y1 > (py1 + 1) * scaleFactorY) {
					y1 = (py1 + 1) * scaleFactorY - EPSILON;
					x1 = (y1 - offset) / slope - EPSILON;
					x2 = (px2 + 1) * scaleFactorX - EPSILON;
					y2 = slope * x2 + offset - EPSILON;
				} else {
					y2 = py2 * scaleFactorY + EPSILON;
					x2 = (y2 - offset) / slope + EPSILON;
				}
				seg = new Segment(x1, y1, x2, y2);
			}
			break;
		default:
			break;
		}
		return seg;
	}

	/**
	 * Keeps the shortest non-null of the four directions; ties keep the earlier one, in the order
	 * vertical, horizontal, left, right, because the test is strictly greater.
	 */
	public Segment getMinSegment(double xr, double yr) {
		Segment minSeg = getSegmentByDirection(xr, yr, Direction.VERTICAL);
		Segment seg = getSegmentByDirection(xr, yr, Direction.HORIZONTAL);
		if (minSeg == null)
			minSeg = seg;
		else if (seg != null && minSeg.getLength() > seg.getLength())
			minSeg = seg;
		seg = getSegmentByDirection(xr, yr, Direction.OBLIQUE_LEFT);
		if (minSeg == null)
			minSeg = seg;
		else if (seg != null && minSeg.getLength() > seg.getLength())
			minSeg = seg;
		seg = getSegmentByDirection(xr, yr, Direction.OBLIQUE_RIGHT);
		if (minSeg == null)
			minSeg = seg;
		else if (seg != null && minSeg.getLength() > seg.getLength())
			minSeg = seg;
		return minSeg;
	}

	/**
	 * Measures between the midpoints of the last and current segments and counts a lap when that
	 * step crosses startSegment.
	 */
	public double computeLastDistance(Car c) {
		double xMid1 = c.lastSegment.getMiddleX();
		double yMid1 = c.lastSegment.getMiddleY();
		double xMid2 = c.currentSegment.getMiddleX();
		double yMid2 = c.currentSegment.getMiddleY();
		boolean isIntersection = Line2D.linesIntersect(xMid1, yMid1, xMid2,
				yMid2, startSegment.getX1(), startSegment.getY1(),
				startSegment.getX2(), startSegment.getY2());
		// Skips the first move, whose last segment is startSegment itself and so always touches
		// it.
		if (isIntersection && c.totalDistance != 0)
			c.incCurrentLap();
		// Negative while the car runs backwards, so reversing takes distance off.
		return c.getRaceDir() * Point2D.distance(xMid1, yMid1, xMid2, yMid2);
	}

	public boolean carIsOnTrack(double xM, double yM) {
		if (getMapValue(transformRealToPixel(yM, 1 / scaleFactorY),
				transformRealToPixel(xM, 1 / scaleFactorX)) == 1)
			return true;
		else
			return false;
	}

	/**
	 * Off-track points are ignored before the id is looked up, so an unknown id only throws for an
	 * on-track point.
	 */
	public void addPosition(int carID, double xR, double yR) {
		double xM = xR;
		// Flips y from the caller's upward axis to the map's downward rows.
		double yM = heightM - yR;
		boolean isOnTrack = carIsOnTrack(xM, yM);
		if (isOnTrack) {
			int i = getCarIndex(carID);
			Car c = cars[i];
			Segment seg;
			int px1 = transformRealToPixel(xM, 1 / scaleFactorX);
			int py1 = transformRealToPixel(yM, 1 / scaleFactorY);
			int px2 = transformRealToPixel(c.getCurrentPosX(),
					1 / scaleFactorX);
			int py2 = transformRealToPixel(c.currentPosY, 1 / scaleFactorY);
			// Compares against the last accepted position, so moves within one pixel are dropped.
			if (px1 != px2 || py1 != py2) {
				seg = getMinSegment(xM, yM);
				// A new segment that crosses the current one is dropped, so each step moves to a
				// separate cross-section.
				if (seg != null && !seg.intersectsLine(c.getCurrentSegment())) {
					double x1 = c.currentSegment.getMiddleX();
					double y1 = c.currentSegment.getMiddleY();
					double x2 = c.lastSegment.getMiddleX();
					double y2 = c.lastSegment.getMiddleY();
					double x3 = seg.getX1();
					double y3 = seg.getY1();
					double x4 = seg.getX2();
					double y4 = seg.getY2();
					double x5 = seg.getMiddleX();
					double y5 = seg.getMiddleY();
					double x6 = c.lastSegment.getX1();
					double y6 = c.lastSegment.getY1();
					double x7 = c.lastSegment.getX2();
					double y7 = c.lastSegment.getY2();
					// Either crossing means the new segment lies behind the car relative to its
					// last step, so its race direction flips.
					if ((Line2D.linesIntersect(x1, y1, x2, y2, x3, y3, x4, y4) || Line2D
							.linesIntersect(x1, y1, x5, y5, x6, y6, x7, y7))
							&& c.totalDistance != 0)
						c.changeRaceDir();
					c.setCurrentPosX(xM);
					c.setCurrentPosY(yM);
					c.setLastSegment(c.getCurrentSegment());
					c.setCurrentSegment(seg);
					c.addDistance(computeLastDistance(c));
				}
			}
		}
	}

	/**
	 * Sorts by descending distance; Arrays.sort on objects is stable, so tied cars keep their
	 * current relative order.
	 */
	public int[] getPlayersOrder() {
		Arrays.sort(cars, new Comparator<Car>() {
		    @Override
		    public int compare(Car o1, Car o2) {
		    	if (o1.getTotalDistance() > o2.getTotalDistance())
		    		return -1;
		    	else if (o1.getTotalDistance() < o2.getTotalDistance())
		    		return 1;
		    	else
		    		return 0;
		    }
		});
		int[] carIDs = new int[numberOfCars];
		for (int i = 0; i < numberOfCars; i++)
			carIDs[i] = cars[i].getCarID();
		return carIDs;
	}

	public double getDistanceOnTrack(int carID) {
		return cars[getCarIndex(carID)].getTotalDistance();
	}
	
	public double getDistanceFromFirst(int carID) {
		// Zero for the leader; e.g. leader 120 and this car 95 gives 25.
		return getFirstCarDistance() - getDistanceOnTrack(carID);
	}

	public int getCurrentLap(int carID) {
		return cars[getCarIndex(carID)].getCurrentLap();
	}
	
	/**
	 * Linear search by id, needed because sorting changes array positions.
	 */
	private int getCarIndex(int carID) {
		int i = 0;
		while (i < numberOfCars && cars[i].getCarID() != carID)
			i++;
		if (i == numberOfCars)
			throw new IllegalArgumentException("Missing carID");
		return i;
	}
	
	/**
	 * Needs at least one car; cars[0] fails on an empty array.
	 */
	public double getFirstCarDistance() {
		double maxDist = cars[0].getTotalDistance();
		for (int i = 1; i < numberOfCars; i++) {
			if (cars[i].getTotalDistance() > maxDist)
				maxDist = cars[i].getTotalDistance();
		}
		return maxDist;
	}
	
	public int getRaceDir(int carID) {
		return cars[getCarIndex(carID)].getRaceDir();
	}

	class Car {

		private int carID;
		private double totalDistance;
		private Segment lastSegment;
		private Segment currentSegment;
		private double currentPosX, currentPosY;
		private int currentLap, no_laps;
		private int raceDir;
		private Direction dir;

		public Car(int carID, double x0, double y0) {
			this.carID = carID;
			this.currentPosX = x0;
			this.currentPosY = y0;
			this.no_laps = 1;
			this.currentLap=1;
			this.totalDistance = 0;
			this.raceDir = 1;
		}

		public Segment getLastSegment() {
			return lastSegment;
		}

		public void setLastSegment(Segment lastSegment) {
			this.lastSegment = lastSegment;
		}

		public Segment getCurrentSegment() {
			return currentSegment;
		}

		public void setCurrentSegment(Segment currentSegment) {
			this.currentSegment = currentSegment;
		}

		public int getCarID() {
			return carID;
		}

		public void setCurrentPosX(double currentPosX) {
			this.currentPosX = currentPosX;
		}

		public double getCurrentPosX() {
			return currentPosX;
		}

		public void setCurrentPosY(double currentPosY) {
			this.currentPosY = currentPosY;
		}

		public double getCurrentPosY() {
			return currentPosY;
		}

		public void addDistance(double dist) {
			this.totalDistance += dist;
		}

		public double getTotalDistance() {
			return totalDistance;
		}

		public int getCurrentLap() {
			return currentLap;
		}

		/**
		 * no_laps follows raceDir while currentLap keeps the highest value, e.g. 1→2 forward, back
		 * to 1 reversing, 2 again forward leaves currentLap at 2 until 3.
		 */
		public void incCurrentLap() {
			this.no_laps += raceDir;
			if (currentLap < no_laps)
				currentLap = no_laps;
		}

		public int getRaceDir() {
			return raceDir;
		}

		/**
		 * Toggles between 1 and -1, starting from 1.
		 */
		public void changeRaceDir() {
			this.raceDir *= -1;
		}

		public void setDir(Direction dir) {
			this.dir = dir;
		}

		public Direction getDir() {
			return dir;
		}

	}

	public enum Direction {
		VERTICAL,
		HORIZONTAL,
		OBLIQUE_LEFT,
		OBLIQUE_RIGHT;
	}

	/**
	 * Inherits Line2D.Double's public endpoint fields and intersection tests; serialVersionUID is
	 * there because the parent is Serializable.
	 */
	public class Segment extends Line2D.Double {

		private static final long serialVersionUID = 1L;

		public Segment(double x1, double y1, double x2, double y2) {
			super(x1, y1, x2, y2);
		}

		public double getLength() {
			return Point2D.distance(x1, y1, x2, y2);
		}

		public double getMiddleX() {
			return (x2 + x1) / 2;
		}

		public double getMiddleY() {
			return (y2 + y1) / 2;
		}

	}

}

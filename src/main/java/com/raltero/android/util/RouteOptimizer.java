/*
 * Turns a route's waypoints into a generated route by asking the chart library for a path between
 * each pair of consecutive waypoints. optimizeRoute checks its inputs and records the polar and
 * GRIB file names on the route. It then computes the legs in order, each starting when the
 * previous one ends, and passes all legs to the route in one call. computeLeg turns a failing
 * routing status into a RoutingException.
 */
package com.raltero.android.util;

import android.util.Log;

import com.raltero.android.ChartLibrary;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Grib;
import com.raltero.android.model.Polar;
import com.raltero.android.model.Route;
import com.raltero.android.model.RouteWayPoint;
import com.raltero.android.model.RoutingResult;
import com.raltero.android.util.routing.RoutingException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

public class RouteOptimizer {

	private static RouteOptimizer instance;

	public static synchronized RouteOptimizer getInstance() {
		if (instance == null) {
			instance = new RouteOptimizer();
		}
		return instance;
	}

	@SneakyThrows
	public Route optimizeRoute(Route route, double speed, Grib windGrib, Grib currentGrib, Polar polar) {
		route.rollbackGeneratedRoute();
		// Either a positive speed or a polar is required. Otherwise error code 99 is thrown, after
		// any earlier generated route has already been rolled back.
		if (speed <= 0 && polar == null) {
			RoutingException exception = new RoutingException();
			exception.setErrorCode(99);
			throw exception;
		}
		if (windGrib != null) {
			route.setWindGribFile(windGrib.getFilename());
		} else {
			// An empty file name marks a missing input; computeLeg hands the speed to the router
			// only when the polar name is empty.
			route.setWindGribFile("");
		}
		if (currentGrib != null) {
			route.setCurrentGribFile(currentGrib.getFilename());
		} else {
			route.setCurrentGribFile("");
		}
		if (polar != null) {
			route.setPolarFile(polar.getFilename());
		} else {
			route.setPolarFile("");
		}
		route.setSpeed(speed);
		route.setAutoRouteError(0);

		List<Route> legList = null;
		// A route with fewer than two waypoints runs no iteration, leaves legList null, and is
		// returned without generating anything.
		for (int i = 0; i < route.getWpts().size() - 1; i++) {
			RouteWayPoint wpt1 = route.getWpts().get(i);
			RouteWayPoint wpt2 = route.getWpts().get(i + 1);
			Date startTime;
			if (legList == null) {
				legList = new ArrayList<>();
				startTime = route.getStartTime();
			} else {
				Route prevLeg = legList.get(legList.size() - 1);
				if (prevLeg.getWpts().size() > 0) {
					// Chains legs in time: the next leg starts at the ETA of the previous leg's
					// last waypoint, or at that leg's own start time if it has no waypoints.
					startTime = prevLeg.getWpts().get(prevLeg.getWpts().size() - 1).getEta();
				} else {
					startTime = prevLeg.getStartTime();
				}
			}

			Route leg = computeLeg(wpt1, wpt2, startTime, route);
			// Each leg overwrites the route's error, so after the loop it holds the last leg's
			// status.
			route.setAutoRouteError(leg.getAutoRouteError());
			if (leg != null) {
				legList.add(leg);
			}
		}
		if (legList != null && legList.size() > 0) {
			route.generateRoute(legList);
		}
		return route;
	}

	@SneakyThrows
	private Route computeLeg(RouteWayPoint wpt1, RouteWayPoint wpt2, Date startTime, Route route) {
		RoutingResult routingResult = new RoutingResult();
		double lat1 = wpt1.getLat();
		double lng1 = wpt1.getLon();
		double lat2 = wpt2.getLat();
		double lng2 = wpt2.getLon();
		// The router takes the start time in whole seconds, passed below as an int.
		long startTimeSeconds = startTime.getTime() / 1000;

		double speed = route.getSpeed();

		RouteWayPoint[] wpts = ChartLibrary.route(
				routingResult
				, (int) startTimeSeconds
				, lat1
				, lng1
				, lat2
				, lng2
				, route.getPolarFile().equals("") ? speed : 0.0
				, route.getPolarFile()
				, route.getWindGribFile()
				, route.getCurrentGribFile()
				, RalteRoApplication.getInstance().getSettings().getSelected_safety_contour_in_meter()
		);
		Log.d("OptimalRouteHandler", "generateRoute: result.getStatus()=" + routingResult.getStatus());

		// Status 1 or any value above 6 aborts the whole optimization. Any other status, such as 0
		// or 2 to 6, is kept on the leg as its auto-route error.
		if (routingResult.getStatus() == 1 || routingResult.getStatus() > 6) {
			RoutingException exception = new RoutingException();
			exception.setErrorCode(routingResult.getStatus());
			throw exception;
		}
		Route newLeg = new Route();
		newLeg.setAutoRouteError(routingResult.getStatus());
		if (wpts != null) {
			newLeg.setWpts(Arrays.asList(wpts));
		} else {
			// No waypoints returned: the leg holds only its start and end point
			newLeg.getWpts().add(wpt1);
			newLeg.getWpts().add(wpt2);
		}
		return newLeg;
	}
}

/*
 * Holds a lazily created list of routes and a separate current route, which need not be in the
 * list.
 */
package com.raltero.android.model;

import java.util.ArrayList;
import java.util.List;

public class RouteList {
	
	private Route currentRoute;
	private List<Route> routeList;
	
	public Route getCurrentRoute() {
		return currentRoute;
	}
	
	public List<Route> getRouteList() {
		if (routeList == null) {
			routeList = new ArrayList<Route>();
		}
		return routeList;
	}
	
	/**
	 * Removes the first element that Route.equals matches; if the route is absent, the list is
	 * unchanged.
	 */
	public void remove(Route route) {
		getRouteList().remove(route);
	}
	
	public void setCurrentRoute(Route currentRoute) {
		this.currentRoute = currentRoute;
	}
	
	public void setRouteList(List<Route> routeList) {
		this.routeList = routeList;
	}
	
}

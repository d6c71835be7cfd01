/*
 * Creates a two-waypoint route and activates it according to which of hasPremiumBundle and
 * hasNavtools1 holds. With the premium bundle, the route is stored and sent to
 * CreateAutoRouteTask, and activation waits for its callback. With navtools1 alone, the route is
 * stored and activated at once. With neither, no route is stored and PremiumDetailsFragment is
 * shown.
 */
package com.raltero.android.util;

import com.raltero.android.RalteRoApplication;
import com.raltero.android.fragment.PremiumDetailsFragment;
import com.raltero.android.model.Route;
import com.raltero.android.model.RouteWayPoint;
import com.raltero.android.model.Settings;
import com.raltero.android.util.executer.CreateAutoRouteTask;

import java.util.Date;

/**
 * Utility class to create Routes.
 * 
 */
public class RouteCreator {

  public static void createRoute( final RouteWayPoint startWP, final RouteWayPoint endWP, final int id, final String name) {
    final Route route = new Route();

    // Both of the paths below need the stored route, so it is added here for either check.
    if (RalteRoApplication.getInstance().hasPremiumBundle() || RalteRoApplication.getInstance().hasNavtools1()) {
      route.setId(id);
      route.setName(name);
      route.getWpts().add(startWP);
      route.getWpts().add(endWP);
      route.setStartTime(new Date());

      RalteRoApplication.getInstance().addRoute(route, true, false);
    }

    if (RalteRoApplication.getInstance().hasPremiumBundle()) {
      final ResultCallback cb = new ResultCallback() {
        @Override
        public void onResult( final Object result) {
          final Route route = (Route) result;

          // An error code of 0 means the automatic route succeeded. Activation then selects the
          // waypoint nearest the current location, switches the route on, leaves edit mode, saves
          // the settings and refreshes the route instrument, the same steps as the navtools1
          // branch.
          if (route.getAutoRouteError() == 0) {
            ChartHitTester.selectNearestWaypoint(RalteRoApplication.getInstance().getMainActivity().getLocation());
            final Settings settings = RalteRoApplication.getInstance().getSettings();
            settings.setRoute_activated(true);
            settings.setEdit_route_chart_mode(false);

            RalteRoApplication.getInstance().saveSettings(settings);

            RalteRoApplication.getInstance().getMainActivity().refreshRouteInstrument();

          } else {
            CreateAutoRouteTask.showMsg(route.getAutoRouteError());
          }
        }
      };

      new CreateAutoRouteTask(RalteRoApplication.getInstance().getMainActivity(), route, null, null, null, cb).execute();
    } else if (RalteRoApplication.getInstance().hasNavtools1()) {
      ChartHitTester.selectNearestWaypoint(RalteRoApplication.getInstance().getMainActivity().getLocation());
      final Settings settings = RalteRoApplication.getInstance().getSettings();
      settings.setRoute_activated(true);
      settings.setEdit_route_chart_mode(false);

      RalteRoApplication.getInstance().saveSettings(settings);

      RalteRoApplication.getInstance().getMainActivity().refreshRouteInstrument();
    } else {
      RalteRoApplication.getInstance().showFragment(new PremiumDetailsFragment());
    }
  }
}

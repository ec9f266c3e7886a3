package de.talnolor.hci;

import de.talnolor.framework.AppConfig;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.RequestContext;
import de.talnolor.main.Capabilities;
import de.talnolor.main.Location;
import de.talnolor.main.TalnolorError;
import de.talnolor.main.UrlBuilder;

import java.util.Vector;

/**
 * Dispatches a location search request depending on the parameters of the search request.
 */
public class HciSearchDispatcher {


  /**
   * Fetches and parses a list of stations and/or POIs matching the given pattern by means of a
   * location match request.
   */
  private static Vector queryLocationMatch(TalnolorContext context,
      RequestContext requestContext, Location pattern) throws TalnolorError {
    // Ends up as an empty vector when the main context is unavailable, null when the request was
    // cancelled before fetching, otherwise the parsed result.
    Vector locations;

    if (!context.getMainContext().isHciEnabled()) {
      locations = new Vector();

    }
    else {
      UrlBuilder u = new UrlBuilder(context.getMainContext().getProperty(
          "URL_HCI_SERVER"), context.getMainContext().getProperty(
          "URL_HCI_DOCUMENT"));
      String query = null;

      HciLocationRequest locReq = new HciLocationRequest(context);
      query = locReq.buildLocMatchRequest(pattern);

      byte[] result = null;
      // Cancellation is checked after the request body is built but before the network fetch, so a
      // cancelled search never goes to the server.
      if (requestContext.isCancelled()) {
        locations = null;

      }
      else {

        // The serialized request travels as the query string, not as a POST body.
        result = requestContext.fetch(UrlBuilder.localizeUrl(context, u.buildUrl()) + "?" +
            query);

        // Passing false drops duplicate locations, as decided by Location.equals.
        locations = locReq.parseLocations(result, false);
      }
    }

    return locations;
  }

  /**
   * Fetches and parses a list of stations and/or POIs around the given pattern or inside the
   * given area by means of a geo search request.
   */
  private static Vector queryGeoLocations(TalnolorContext context,
      RequestContext requestContext, Location pattern, int type, String name, int operation,
      boolean queryAttrs, boolean areaSearch, int llCoordX, int urCoordX,
      int llCoordY, int urCoordY) throws TalnolorError {
    Vector locations;

    if (!context.getMainContext().isHciEnabled()) {
      locations = new Vector();

    }
    else {
      // Geo searches go to the URL_LOCATION_SERVER host, while location match uses URL_HCI_SERVER;
      // both share URL_HCI_DOCUMENT.
      UrlBuilder u = new UrlBuilder(
          context.getMainContext().getProperty("URL_LOCATION_SERVER"),
          context.getMainContext().getProperty("URL_HCI_DOCUMENT"));
      String query = null;

      HciLocationRequest locReq = new HciLocationRequest(context);
      // An area search sends only the rectangle corners; otherwise a ring around the pattern's
      // coordinates is sent. The type, name, operation and queryAttrs parameters are not used
      // here.
      query = areaSearch
          ? locReq.buildGeoRectRequest(llCoordX, urCoordX, llCoordY, urCoordY)
          : locReq.buildGeoRingRequest(pattern);

      byte[] result;
      if (requestContext.isCancelled()) {
        locations = null;

      }
      else {

        result = requestContext
            .fetch(UrlBuilder.localizeUrl(context, u.buildUrl()) + "?" + query);

        locations = locReq.parseLocations(result, false);
      }
    }

    return locations;
  }


  /**
   * Returns null if cancelled, an empty vector if HCI is unsupported or the app is offline, and
   * otherwise the search result.
   */
  public static Vector searchLocations(TalnolorContext context, RequestContext requestContext,
      Location pattern, int type, String name, int operation, boolean queryAttrs,
      boolean areaSearch, int llCoordX, int urCoordX, int llCoordY, int urCoordY)
      throws TalnolorError {
    Vector locations;
    if (requestContext.isCancelled()) {
      locations = null;
    }
    else {
      locations = new Vector();

      boolean configCheck = context.getMainContext().isHciEnabled();
      if (configCheck && !Capabilities.isOfflineMode(context)) {
        // A nonzero type or an area search selects a geo search; type 0 without an area selects a
        // name match.
        if (type != 0 || areaSearch) {
          // do search using geo ring (or rect) request
          locations = queryGeoLocations(
              context, requestContext, pattern, type, name, operation, queryAttrs, areaSearch,
              llCoordX, urCoordX, llCoordY, urCoordY);
        }
        else {
          locations = queryLocationMatch(
              context, requestContext, pattern);
        }

        // Cancellation is checked again because the query may have returned null after being
        // cancelled, and size() below would throw on null.
        if (requestContext.isCancelled()) {
          locations = null;
        }
        else if (locations.size() == 1) {
          Location singleLoc = (Location) locations.elementAt(0);
          if (singleLoc.isSelected()) {
            locations = queryLocationMatch(context,
                requestContext, singleLoc);
          }
        }

      }
    }
    return locations;
  }

}

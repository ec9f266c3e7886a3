package de.talnolor.main;

import de.talnolor.framework.RequestContext;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.hci.HciLocationRequest;
import de.talnolor.hci.TripSearchRequestBuilder;

/** Station and trip searches at the stand-in HCI server, as the journey search makes them. */
final class JourneyTestSupport {
	/** The first place that the stand-in's LocMatch finds for name, as the station search gives it. */
	static Location match(TalnolorContext ctx, String name) throws TalnolorError {
		TalnolorConfig config = ctx.getMainContext();
		HciLocationRequest req = new HciLocationRequest(ctx);
		UrlBuilder url = new UrlBuilder(config.getValue("URL_HCI_SERVER"), config.getValue("URL_HCI_DOCUMENT"));
		return req.parseLocations(new RequestContext(ctx).fetch(UrlBuilder.localizeUrl(ctx, url.buildUrl()) + "?"
				+ req.buildLocMatchRequest(new Location(name))), false).get(0);
	}

	/** The first page of connections that the stand-in finds for sr, as the journey search reads it. */
	static TripResultList firstPage(TalnolorContext ctx, SearchRequest sr) throws TalnolorError {
		TalnolorConfig config = ctx.getMainContext();
		TripSearchRequestBuilder builder = new TripSearchRequestBuilder(ctx);
		UrlBuilder url = new UrlBuilder(config.getValue("URL_HCI_SERVER"), config.getValue("URL_HCI_DOCUMENT"));
		return new TripResultList(sr, builder.parseResult(new RequestContext(ctx).fetch(UrlBuilder.localizeUrl(ctx, url.buildUrl()) + "?"
				+ builder.buildTripSearch(sr, sr.getTime()))), sr.getTime());
	}

	static SearchRequest request(TalnolorContext ctx, String from, String to, int date, int time) throws TalnolorError {
		return new SearchRequest(match(ctx, from), match(ctx, to), TimeOfDay.of(date, time));
	}
}

// Stand-in for the app's backend: the catalog (movies, series, live channels, sports, genres,
// people, sections and sliders) read from stubs/server/data, and the replies built from it.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;

final class Catalog {

    private final BackendServer server;
    private final long startedAt;
    private final JsonObject sections;
    private final Map<String, JsonObject> movies = new LinkedHashMap<>();
    private final Map<String, JsonObject> shows = new LinkedHashMap<>();
    private final Map<String, JsonObject> channels = new LinkedHashMap<>();
    private final Map<String, JsonObject> sports = new LinkedHashMap<>();
    private final Map<String, JsonObject> genres = new LinkedHashMap<>();
    private final Map<String, JsonObject> people = new LinkedHashMap<>();
    private final Map<String, JsonObject> tvCategories = new LinkedHashMap<>();
    private final Map<String, JsonObject> sportCategories = new LinkedHashMap<>();
    private final Map<String, JsonObject> pages = new LinkedHashMap<>();
    // episode id -> {show, season, episode}
    private final Map<String, JsonObject[]> episodes = new LinkedHashMap<>();

    Catalog(BackendServer server, Path dataDir) throws IOException {
        this.server = server;
        this.startedAt = server.now();
        JsonObject catalog = Json.read(dataDir.resolve("catalog.json")).getAsJsonObject();
        index(catalog, "movies", movies);
        index(catalog, "shows", shows);
        index(catalog, "channels", channels);
        index(catalog, "sports", sports);
        index(catalog, "genres", genres);
        index(catalog, "people", people);
        index(catalog, "tv_categories", tvCategories);
        index(catalog, "sport_categories", sportCategories);
        for (JsonElement page : Json.read(dataDir.resolve("pages.json")).getAsJsonArray()) {
            pages.put(Json.s(page.getAsJsonObject(), "id"), page.getAsJsonObject());
        }
        for (JsonObject show : shows.values()) {
            for (JsonElement season : Json.a(show, "seasons")) {
                for (JsonElement episode : Json.a(season.getAsJsonObject(), "episodes")) {
                    episodes.put(Json.s(episode.getAsJsonObject(), "id"),
                            new JsonObject[]{show, season.getAsJsonObject(), episode.getAsJsonObject()});
                }
            }
        }
        sections = Json.read(dataDir.resolve("sections.json")).getAsJsonObject();
    }

    private static void index(JsonObject catalog, String key, Map<String, JsonObject> into) {
        for (JsonElement element : Json.a(catalog, key)) {
            into.put(Json.s(element.getAsJsonObject(), "id"), element.getAsJsonObject());
        }
    }

    /** Movie, Shows, Sports or LiveTV for the many spellings the app sends; "" when unknown. */
    static String normalizeType(String raw) {
        String type = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (type.contains("sport")) return "Sports";
        if (type.contains("show") || type.contains("serie") || type.contains("episode")) return "Shows";
        if (type.contains("movie") || type.contains("film")) return "Movie";
        if (type.contains("tv") || type.contains("live") || type.contains("channel")) return "LiveTV";
        return "";
    }

    boolean exists(String type, String id) {
        return content(type, id) != null;
    }

    private JsonObject content(String type, String id) {
        switch (type) {
            case "Movie": return movies.get(id);
            case "Shows": return shows.get(id);
            case "Sports": return sports.get(id);
            case "LiveTV": return channels.get(id);
            default: return null;
        }
    }

    /** {showId, seasonId} of an episode, or null. */
    String[] episodeOwner(String episodeId) {
        JsonObject[] owner = episodes.get(episodeId);
        return owner == null ? null : new String[]{Json.s(owner[0], "id"), Json.s(owner[1], "id")};
    }

    // ---------------------------------------------------------------------------------------
    // List items, in the key names the app's list parsers read

    private JsonObject movieItem(JsonObject movie) {
        return Json.obj(
                "movie_id", Json.s(movie, "id"),
                "movie_title", Json.s(movie, "title"),
                "movie_poster", server.image(Json.s(movie, "poster")),
                "movie_banner", server.image(Json.s(movie, "backdrop")),
                "movie_logo", server.image(Json.s(movie, "logo")),
                "movie_duration", Json.s(movie, "duration"),
                "release_date", Json.s(movie, "release_date"),
                "content_rating", Json.s(movie, "content_rating"),
                "imdb_rating", Json.s(movie, "imdb_rating"),
                "movie_access", Json.s(movie, "access"),
                "share_url", "");
    }

    private JsonObject showItem(JsonObject show) {
        return Json.obj(
                "show_id", Json.s(show, "id"),
                "show_title", Json.s(show, "title"),
                "show_poster", server.image(Json.s(show, "poster")),
                "show_banner", server.image(Json.s(show, "backdrop")),
                "show_logo", server.image(Json.s(show, "logo")),
                "show_info", Json.s(show, "info"),
                "show_lang", Json.s(show, "language"),
                "content_rating", Json.s(show, "content_rating"),
                "release_date", Json.s(show, "release_date"),
                "total_seasons", String.valueOf(Json.a(show, "seasons").size()),
                "show_access", Json.s(show, "access"));
    }

    private JsonObject sportItem(JsonObject sport) {
        JsonObject category = sportCategories.get(Json.s(sport, "category"));
        return Json.obj(
                "sport_id", Json.s(sport, "id"),
                "sport_title", Json.s(sport, "title"),
                "sport_poster", server.image(Json.s(sport, "poster")),
                "sport_image", server.image(Json.s(sport, "backdrop")),
                "date", formatLocal(sportStart(sport)),
                "category_id", Json.s(sport, "category"),
                "category_name", category == null ? "" : Json.s(category, "name"),
                "sport_duration", Json.s(sport, "duration"),
                "description", Json.s(sport, "description"),
                "championship_name", Json.s(sport, "championship"),
                "home_team_name", Json.s(sport, "home_team"),
                "away_team_name", Json.s(sport, "away_team"),
                "sport_access", Json.s(sport, "access"));
    }

    private JsonObject channelItem(JsonObject channel) {
        String id = Json.s(channel, "id");
        JsonObject category = tvCategories.get(Json.s(channel, "category"));
        return Json.obj(
                "tv_id", id,
                "tv_title", Json.s(channel, "title"),
                "tv_logo", server.image(Json.s(channel, "logo")),
                "category_id", Json.s(channel, "category"),
                "category_name", category == null ? "" : Json.s(category, "name"),
                "tv_access", Json.s(channel, "access"),
                "channel_order", Json.s(channel, "order"),
                "description", Json.s(channel, "description"),
                "tv_url_type", "HLS",
                "tv_url", server.baseUrl() + "live/" + id + ".m3u8",
                "epg_source_url", server.baseUrl() + "epg/" + id + ".json");
    }

    /** A card inside a home or page section: the type's own keys plus the generic video_* keys. */
    private JsonObject sectionItem(String type, String id) {
        JsonObject source = content(type, id);
        if (source == null) {
            return null;
        }
        JsonObject item;
        String poster;
        String banner;
        switch (type) {
            case "Movie":
                item = movieItem(source);
                poster = Json.s(source, "poster");
                banner = Json.s(source, "backdrop");
                break;
            case "Shows":
                item = showItem(source);
                poster = Json.s(source, "poster");
                banner = Json.s(source, "backdrop");
                break;
            case "Sports":
                item = sportItem(source);
                poster = Json.s(source, "poster");
                banner = Json.s(source, "backdrop");
                break;
            default:
                item = channelItem(source);
                poster = Json.s(source, "logo");
                banner = Json.s(source, "logo");
                break;
        }
        item.addProperty("video_id", id);
        item.addProperty("video_type", type);
        item.addProperty("video_title", Json.s(source, "title"));
        item.addProperty("video_poster", server.image(poster));
        item.addProperty("video_banner_image", server.image(banner));
        item.addProperty("video_access", Json.s(source, "access"));
        return item;
    }

    JsonObject watchlistItem(String type, String id) {
        JsonObject item = sectionItem(type, id);
        if (item == null) {
            return null;
        }
        item.addProperty("post_id", id);
        item.addProperty("post_type", type);
        item.addProperty("post_title", Json.s(item, "video_title"));
        item.addProperty("post_image", Json.s(item, "video_poster"));
        item.addProperty("post_access", Json.s(item, "video_access"));
        return item;
    }

    private JsonObject sliderItem(String type, String id) {
        JsonObject source = content(type, id);
        if (source == null) {
            return null;
        }
        String image = "LiveTV".equals(type) ? Json.s(source, "logo") : Json.s(source, "backdrop");
        String description = stripHtml(Json.s(source, "Shows".equals(type) ? "info" : "description"));
        JsonObject slide = Json.obj(
                "slider_post_id", id,
                "slider_type", type,
                "slider_title", Json.s(source, "title"),
                "slider_image", server.image(image),
                "slider_description", description,
                "content_rating", Json.s(source, "content_rating"),
                "release_date", Json.s(source, "release_date"),
                "logo_url", server.image(Json.s(source, "logo")),
                "video_access", Json.s(source, "access"));
        if ("Movie".equals(type)) {
            slide.addProperty("movie_duration", Json.s(source, "duration"));
        } else if ("Shows".equals(type)) {
            slide.addProperty("total_seasons", String.valueOf(Json.a(source, "seasons").size()));
        } else if ("Sports".equals(type)) {
            // The slider's meta for a sport is its date and category less the year, which has a slot of its own:
            // no date, the event's year and its category.
            JsonObject category = sportCategories.get(Json.s(source, "category"));
            slide.addProperty("year", formatLocal(sportStart(source)).substring(0, 4));
            slide.addProperty("category_name", category == null ? "" : Json.s(category, "name"));
        }
        return slide;
    }

    private JsonArray sliders(String scope) {
        JsonArray slides = new JsonArray();
        for (JsonElement element : Json.a(Json.o(sections, "sliders"), scope)) {
            JsonObject ref = element.getAsJsonObject();
            JsonObject slide = sliderItem(Json.s(ref, "type"), Json.s(ref, "id"));
            if (slide != null) {
                slides.add(slide);
            }
        }
        return slides;
    }

    private JsonObject findSection(String id) {
        for (JsonElement element : Json.a(sections, "sections")) {
            if (Json.s(element.getAsJsonObject(), "id").equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private List<JsonObject> sectionItems(JsonObject section) {
        List<JsonObject> items = new ArrayList<>();
        String type = Json.s(section, "type");
        for (JsonElement id : Json.a(section, "items")) {
            JsonObject item = sectionItem(type, id.getAsString());
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    private JsonObject sectionJson(JsonObject section, List<JsonObject> items) {
        JsonObject json = Json.obj(
                "section_id", Json.s(section, "id"),
                "section_title", Json.s(section, "title"),
                "section_slug", slug(Json.s(section, "title")),
                "section_type", Json.s(section, "type"),
                "display_order", Json.s(section, "order"),
                "card_style", Json.s(section, "card_style"));
        json.add("section_content", Json.arr(items));
        return json;
    }

    private JsonArray scopeSections(String scope) {
        JsonArray result = new JsonArray();
        for (JsonElement element : Json.a(sections, "sections")) {
            JsonObject section = element.getAsJsonObject();
            if (scope.equals(Json.s(section, "scope"))) {
                List<JsonObject> items = sectionItems(section);
                if (!items.isEmpty()) {
                    result.add(sectionJson(section, items));
                }
            }
        }
        return result;
    }

    /** The submenu lists that the app details carry under catalog_submenus. */
    JsonObject submenus() {
        JsonObject menus = Json.o(sections, "submenus").deepCopy();
        for (Map.Entry<String, JsonElement> entry : menus.entrySet()) {
            for (JsonElement item : entry.getValue().getAsJsonArray()) {
                JsonObject menu = item.getAsJsonObject();
                if (menu.has("image_url")) {
                    menu.addProperty("image_url", server.image(Json.s(menu, "image_url")));
                }
            }
        }
        return menus;
    }

    // ---------------------------------------------------------------------------------------
    // Home, "more", movies and series pages

    JsonObject home(BackendServer.Call call) {
        JsonObject home = new JsonObject();
        home.add("slider", sliders("home"));
        List<JsonObject> recent = recentlyWatched(call.userId());
        if (!recent.isEmpty()) {
            home.add("recently_watched", Json.arr(recent));
        }
        List<JsonObject> upcomingMovies = new ArrayList<>();
        for (JsonObject movie : movies.values()) {
            if (Json.b(movie, "upcoming")) upcomingMovies.add(movieItem(movie));
        }
        List<JsonObject> upcomingShows = new ArrayList<>();
        for (JsonObject show : shows.values()) {
            if (Json.b(show, "upcoming")) upcomingShows.add(showItem(show));
        }
        home.add("upcoming_movies", Json.arr(upcomingMovies));
        home.add("upcoming_series", Json.arr(upcomingShows));
        home.add("home_sections", scopeSections("home"));
        return Json.inObject(home);
    }

    JsonObject homeMore(BackendServer.Call call) {
        JsonObject section = findSection(call.s("id"));
        if (section == null) {
            return Json.notFound("Section not found.");
        }
        List<JsonObject> all = sectionItems(section);
        JsonArray list = new JsonArray();
        list.add(sectionJson(section, pageOf(all, call.page())));
        JsonObject payload = new JsonObject();
        payload.add("page_sections", list);
        return paged(Json.inObject(payload), all.size(), call.page());
    }

    List<JsonObject> recentlyWatched(String userId) {
        List<JsonObject> items = new ArrayList<>();
        for (Users.Progress progress : server.users.progressByRecency(userId)) {
            if (progress.percent() >= 95 || items.size() >= 12) {
                continue;
            }
            JsonObject item;
            if ("Shows".equals(progress.type)) {
                JsonObject[] owner = episodes.get(progress.contentId);
                if (owner == null) continue;
                item = Json.obj(
                        "video_id", Json.s(owner[0], "id"),
                        "video_type", "Shows",
                        "season_id", Json.s(owner[1], "id"),
                        "episode_id", Json.s(owner[2], "id"),
                        "show_title", Json.s(owner[0], "title"),
                        "season_number", String.valueOf(Json.a(owner[0], "seasons").asList().indexOf(owner[1]) + 1),
                        "episode_number", Json.s(owner[2], "number"),
                        "episode_title", Json.s(owner[2], "title"),
                        "video_image", server.image(Json.s(owner[0], "backdrop")),
                        "show_logo", server.image(Json.s(owner[0], "logo")),
                        "content_rating", Json.s(owner[0], "content_rating"),
                        "duration_text", Json.s(owner[2], "duration"),
                        "video_access", Json.s(owner[2], "access"));
            } else {
                JsonObject source = content(progress.type, progress.contentId);
                if (source == null) continue;
                item = Json.obj(
                        "video_id", progress.contentId,
                        "video_type", progress.type,
                        "video_title", Json.s(source, "title"),
                        "video_image", server.image(Json.s(source, "LiveTV".equals(progress.type) ? "logo" : "backdrop")),
                        "video_logo", server.image(Json.s(source, "logo")),
                        "content_rating", Json.s(source, "content_rating"),
                        "duration_text", Json.s(source, "duration"),
                        "video_access", Json.s(source, "access"));
            }
            item.addProperty("watch_progress", String.valueOf(progress.percent()));
            item.addProperty("playback_position_seconds", progress.positionMs / 1000L);
            item.addProperty("playback_duration_seconds", progress.durationMs / 1000L);
            items.add(item);
        }
        return items;
    }

    JsonObject movies(BackendServer.Call call) {
        List<JsonObject> list = new ArrayList<>();
        String genreId = call.s("genre_id");
        for (JsonObject movie : movies.values()) {
            if (!Json.b(movie, "upcoming") && (genreId.isEmpty() || hasGenre(movie, genreId))) {
                list.add(movie);
            }
        }
        sortContent(list, call.s("filter"));
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject movie : pageOf(list, call.page())) {
            items.add(movieItem(movie));
        }
        List<JsonObject> top10 = new ArrayList<>();
        List<JsonObject> byViews = new ArrayList<>();
        for (JsonObject movie : movies.values()) {
            if (!Json.b(movie, "upcoming")) byViews.add(movie);
        }
        byViews.sort(Comparator.comparingInt((JsonObject movie) -> Json.i(movie, "views", 0)).reversed());
        for (JsonObject movie : byViews.subList(0, Math.min(10, byViews.size()))) {
            JsonObject item = movieItem(movie);
            item.addProperty("position", String.valueOf(top10.size() + 1));
            top10.add(item);
        }

        JsonObject payload = new JsonObject();
        payload.add("movies", Json.arr(items));
        if (call.page() == 1) {
            payload.add("slider", sliders("movies"));
            payload.add("top10_movies", Json.arr(top10));
            payload.add("movie_page_sections", scopeSections("movies"));
        }
        return pagedInside(payload, list.size(), call.page());
    }

    JsonObject shows(BackendServer.Call call) {
        List<JsonObject> list = new ArrayList<>();
        String genreId = call.s("genre_id");
        for (JsonObject show : shows.values()) {
            if (!Json.b(show, "upcoming") && (genreId.isEmpty() || hasGenre(show, genreId))) {
                list.add(show);
            }
        }
        sortContent(list, call.s("filter"));
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject show : pageOf(list, call.page())) {
            items.add(showItem(show));
        }
        JsonObject payload = new JsonObject();
        payload.add("shows", Json.arr(items));
        if (call.page() == 1) {
            payload.add("slider", sliders("shows"));
            payload.add("show_page_sections", scopeSections("shows"));
        }
        return pagedInside(payload, list.size(), call.page());
    }

    // ---------------------------------------------------------------------------------------
    // Details

    JsonObject movieDetails(BackendServer.Call call) {
        JsonObject movie = movies.get(call.s("movie_id"));
        if (movie == null) {
            return Json.notFound("Movie not found.");
        }
        String id = Json.s(movie, "id");
        String userId = call.userId();
        JsonObject qualities = Json.o(movie, "qualities");
        JsonArray subtitles = Json.a(movie, "subtitles");

        JsonObject details = Json.obj(
                "movie_id", id,
                "movie_title", Json.s(movie, "title"),
                "description", Json.s(movie, "description"),
                "movie_poster", server.image(Json.s(movie, "poster")),
                "movie_logo", server.image(Json.s(movie, "logo")),
                "language_name", Json.s(movie, "language"),
                "video_type", Json.s(movie, "video_type"),
                "video_url", server.link(Json.s(movie, "video_url")),
                "video_url2", server.link(Json.s(movie, "video_url2")),
                "video_url3", server.link(Json.s(movie, "video_url3")),
                "movie_duration", Json.s(movie, "duration"),
                "release_date", Json.s(movie, "release_date"),
                "movie_access", Json.s(movie, "access"),
                "download_enable", Json.b(movie, "download"),
                "download_url", Json.b(movie, "download") ? server.link(Json.s(movie, "video_url")) : "",
                "imdb_rating", Json.s(movie, "imdb_rating"),
                "share_url", "",
                "movies_trailer_url", server.link(Json.s(movie, "trailer")),
                "content_rating", Json.s(movie, "content_rating"),
                "views", Json.s(movie, "views"),
                "vast_tag_url", "",
                "in_watchlist", server.users.inWatchlist(userId, "Movie", id),
                "upcoming", Json.b(movie, "upcoming"),
                "video_quality", qualities.size() > 0,
                "video_url_480", server.link(Json.s(qualities, "480")),
                "video_url_720", server.link(Json.s(qualities, "720")),
                "video_url_1080", server.link(Json.s(qualities, "1080")),
                "subtitle_on_off", subtitles.size() > 0);
        for (int index = 0; index < 3; index++) {
            JsonObject subtitle = index < subtitles.size() ? subtitles.get(index).getAsJsonObject() : new JsonObject();
            details.addProperty("subtitle_language" + (index + 1), Json.s(subtitle, "language"));
            details.addProperty("subtitle_url" + (index + 1), server.link(Json.s(subtitle, "url")));
        }
        addAudioLanguages(details, movie);
        addProgress(details, server.users.progress(userId, "Movie", id));

        List<JsonObject> related = new ArrayList<>();
        for (JsonObject other : movies.values()) {
            if (other != movie && !Json.b(other, "upcoming") && sharesGenre(movie, other)) {
                related.add(movieItem(other));
            }
        }
        details.add("related_movies", Json.arr(related));
        addPeopleAndGenres(details, movie);
        JsonObject reply = Json.inObject(details);
        Users.User user = server.users.byId(userId);
        if (user != null) {
            reply.addProperty("user_plan_status", server.users.hasPlan(user));
        }
        return reply;
    }

    JsonObject showDetails(BackendServer.Call call) {
        JsonObject show = shows.get(call.s("show_id"));
        if (show == null) {
            return Json.notFound("Series not found.");
        }
        String id = Json.s(show, "id");
        JsonObject details = showItem(show);
        details.addProperty("upcoming", Json.b(show, "upcoming"));
        details.addProperty("in_watchlist", server.users.inWatchlist(call.userId(), "Shows", id));
        List<JsonObject> seasons = new ArrayList<>();
        for (JsonElement element : Json.a(show, "seasons")) {
            JsonObject season = element.getAsJsonObject();
            seasons.add(Json.obj(
                    "season_id", Json.s(season, "id"),
                    "season_name", Json.s(season, "name"),
                    "season_poster", server.image(Json.s(show, "poster")),
                    "episode_count", Json.a(season, "episodes").size()));
        }
        details.add("season_list", Json.arr(seasons));
        List<JsonObject> related = new ArrayList<>();
        for (JsonObject other : shows.values()) {
            if (other != show && !Json.b(other, "upcoming") && sharesGenre(show, other)) {
                related.add(showItem(other));
            }
        }
        details.add("related_shows", Json.arr(related));
        addPeopleAndGenres(details, show);
        return Json.inObject(details);
    }

    JsonObject episodeList(BackendServer.Call call) {
        String seasonId = call.s("season_id");
        String showId = call.s("show_id");
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject[] owner : episodes.values()) {
            boolean inSeason = !seasonId.isEmpty() && Json.s(owner[1], "id").equals(seasonId);
            boolean inShow = seasonId.isEmpty() && !showId.isEmpty() && Json.s(owner[0], "id").equals(showId);
            if (inSeason || inShow) {
                items.add(episodeItem(owner, call.userId()));
            }
        }
        JsonObject root = Json.inList(items);
        root.addProperty("total_records", items.size());
        return root;
    }

    private JsonObject episodeItem(JsonObject[] owner, String userId) {
        JsonObject show = owner[0];
        JsonObject episode = owner[2];
        String id = Json.s(episode, "id");
        JsonObject item = Json.obj(
                "episode_id", id,
                "episode_title", Json.s(episode, "title"),
                "episode_number", Json.s(episode, "number"),
                "description", Json.s(episode, "description"),
                "episode_image", server.image(Json.s(show, "backdrop")),
                "episode_duration", Json.s(episode, "duration"),
                "season_id", Json.s(owner[1], "id"),
                "season_name", Json.s(owner[1], "name"),
                "show_id", Json.s(show, "id"),
                "show_title", Json.s(show, "title"),
                "video_access", Json.s(episode, "access"),
                "video_type", Json.s(episode, "video_type"),
                "video_url", server.link(Json.s(episode, "video_url")),
                "video_url2", "",
                "video_url3", "",
                "video_quality", false,
                "video_url_480", "",
                "video_url_720", "",
                "video_url_1080", "",
                "subtitle_on_off", false,
                "download_enable", false,
                "download_url", "");
        addAudioLanguages(item, episode);
        addProgress(item, server.users.progress(userId, "Shows", id));
        return item;
    }

    JsonObject sportDetails(BackendServer.Call call) {
        JsonObject sport = sports.get(call.s("sport_id"));
        if (sport == null) {
            return Json.notFound("Event not found.");
        }
        String id = Json.s(sport, "id");
        JsonObject details = sportItem(sport);
        details.addProperty("video_type", Json.s(sport, "video_type"));
        details.addProperty("video_url", server.link(Json.s(sport, "video_url")));
        details.addProperty("video_url2", "");
        details.addProperty("video_url3", "");
        details.addProperty("in_watchlist", server.users.inWatchlist(call.userId(), "Sports", id));
        details.addProperty("live_chat_room_type", "sport");
        details.addProperty("live_chat_room_id", id);
        addProgress(details, server.users.progress(call.userId(), "Sports", id));
        List<JsonObject> related = new ArrayList<>();
        for (JsonObject other : sports.values()) {
            if (other != sport) related.add(sportItem(other));
        }
        details.add("related_sports", Json.arr(related));
        return Json.inObject(details);
    }

    JsonObject tvDetails(BackendServer.Call call) {
        JsonObject channel = channels.get(call.s("tv_id"));
        if (channel == null) {
            return Json.notFound("Channel not found.");
        }
        String id = Json.s(channel, "id");
        JsonObject details = channelItem(channel);
        details.addProperty("in_watchlist", server.users.inWatchlist(call.userId(), "LiveTV", id));
        details.add("epg_list", schedule(channel));
        return Json.inObject(details);
    }

    JsonObject personDetails(BackendServer.Call call, String role) {
        JsonObject person = people.get(call.first("ad_id", "actor_id", "director_id", "id"));
        if (person == null || !role.equals(Json.s(person, "role"))) {
            return Json.notFound(("actor".equals(role) ? "Actor" : "Director") + " not found.");
        }
        String id = Json.s(person, "id");
        String listKey = "actor".equals(role) ? "actors" : "directors";
        List<JsonObject> movieItems = new ArrayList<>();
        for (JsonObject movie : movies.values()) {
            if (contains(Json.a(movie, listKey), id)) movieItems.add(movieItem(movie));
        }
        List<JsonObject> showItems = new ArrayList<>();
        for (JsonObject show : shows.values()) {
            if (contains(Json.a(show, listKey), id)) showItems.add(showItem(show));
        }
        JsonObject details = Json.obj(
                "ad_id", id,
                "ad_name", Json.s(person, "name"),
                "ad_image", server.image(Json.s(person, "image")),
                "ad_type", role,
                "ad_bio", Json.s(person, "bio"),
                "ad_birthdate", Json.s(person, "birth_date"),
                "ad_place_of_birth", Json.s(person, "place_of_birth"));
        details.add("movies", Json.arr(movieItems));
        details.add("shows", Json.arr(showItems));
        return Json.inObject(details);
    }

    JsonObject page(BackendServer.Call call) {
        JsonObject page = pages.get(call.first("page_id", "id"));
        if (page == null) {
            return Json.notFound("Page not found.");
        }
        return Json.inObject(Json.obj(
                "page_id", Json.s(page, "id"),
                "page_title", Json.s(page, "title"),
                "page_content", Json.s(page, "content")));
    }

    private void addPeopleAndGenres(JsonObject details, JsonObject source) {
        details.add("actor_list", peopleList(Json.a(source, "actors")));
        details.add("director_list", peopleList(Json.a(source, "directors")));
        List<JsonObject> genreList = new ArrayList<>();
        for (JsonElement genreId : Json.a(source, "genres")) {
            JsonObject genre = genres.get(genreId.getAsString());
            if (genre != null) {
                genreList.add(Json.obj("genre_id", Json.s(genre, "id"), "genre_name", Json.s(genre, "name")));
            }
        }
        details.add("genre_list", Json.arr(genreList));
    }

    private JsonArray peopleList(JsonArray ids) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : ids) {
            JsonObject person = people.get(id.getAsString());
            if (person != null) {
                list.add(Json.obj(
                        "ad_id", Json.s(person, "id"),
                        "ad_name", Json.s(person, "name"),
                        "ad_image", server.image(Json.s(person, "image"))));
            }
        }
        return Json.arr(list);
    }

    /** stream_variants: one stream (quality AUTO) per audio language of the item, in the data's order. */
    private void addAudioLanguages(JsonObject details, JsonObject source) {
        JsonArray languages = Json.a(source, "audio_languages");
        if (languages.size() == 0) {
            return;
        }
        JsonObject variants = new JsonObject();
        for (JsonElement element : languages) {
            JsonObject language = element.getAsJsonObject();
            variants.add(Json.s(language, "language"), Json.obj("AUTO", server.link(Json.s(language, "url"))));
        }
        details.add("stream_variants", variants);
    }

    private static void addProgress(JsonObject details, Users.Progress progress) {
        details.addProperty("playback_position_seconds", progress == null ? 0 : progress.positionMs / 1000L);
        details.addProperty("playback_duration_seconds", progress == null ? 0 : progress.durationMs / 1000L);
        details.addProperty("progress_percent", progress == null ? 0 : progress.percent());
    }

    // ---------------------------------------------------------------------------------------
    // Live TV, programme guide and the live stream

    JsonObject tvCategories(BackendServer.Call call) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject category : tvCategories.values()) {
            int count = 0;
            for (JsonObject channel : channels.values()) {
                if (Json.s(channel, "category").equals(Json.s(category, "id"))) count++;
            }
            list.add(Json.obj(
                    "category_id", Json.s(category, "id"),
                    "category_name", Json.s(category, "name"),
                    "category_order", Json.s(category, "order"),
                    "channel_count", count,
                    "enabled", true));
        }
        return Json.inList(list);
    }

    JsonObject tvByCategory(BackendServer.Call call) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject channel : channelsIn(call.s("cat_id"))) {
            items.add(channelItem(channel));
        }
        return Json.inList(items);
    }

    JsonObject tvFilter(BackendServer.Call call) {
        List<JsonObject> list = channelsIn(call.s("cat_id"));
        if ("alpha".equalsIgnoreCase(call.s("filter"))) {
            list.sort(Comparator.comparing((JsonObject channel) -> Json.s(channel, "title")));
        }
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject channel : pageOf(list, call.page())) {
            items.add(channelItem(channel));
        }
        return paged(Json.inList(items), list.size(), call.page());
    }

    private List<JsonObject> channelsIn(String categoryIdOrName) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject channel : channels.values()) {
            JsonObject category = tvCategories.get(Json.s(channel, "category"));
            if (categoryIdOrName.isEmpty()
                    || Json.s(channel, "category").equals(categoryIdOrName)
                    || category != null && Json.s(category, "name").equalsIgnoreCase(categoryIdOrName)) {
                list.add(channel);
            }
        }
        list.sort(Comparator.comparingInt((JsonObject channel) -> Json.i(channel, "order", 0)));
        return list;
    }

    /** GET /epg/<id>.json: the programme guide from six hours ago to eighteen hours ahead. */
    JsonObject programmeGuide(String channelId) {
        JsonObject channel = channels.get(channelId);
        if (channel == null) {
            return null;
        }
        JsonObject guide = Json.obj("channel_id", channelId, "channel_name", Json.s(channel, "title"));
        guide.add("epg_programs", schedule(channel));
        return guide;
    }

    /** Lays the channel's programme list end to end from midnight UTC of the day before. */
    private JsonArray schedule(JsonObject channel) {
        long now = server.now();
        long windowStart = now - 6L * 3600_000L;
        long windowEnd = now + 18L * 3600_000L;
        long dayMs = 24L * 3600_000L;
        long cursor = (now / dayMs - 1) * dayMs;
        JsonArray programmes = Json.a(channel, "programmes");
        JsonArray result = new JsonArray();
        if (programmes.size() == 0) {
            return result;
        }
        int index = 0;
        while (cursor < windowEnd) {
            JsonObject programme = programmes.get(index % programmes.size()).getAsJsonObject();
            long end = cursor + Math.max(1, Json.i(programme, "minutes", 30)) * 60_000L;
            if (end > windowStart) {
                result.add(Json.obj(
                        "channel_id", Json.s(channel, "id"),
                        "title", Json.s(programme, "title"),
                        "description", Json.s(programme, "description"),
                        "content_rating", Json.s(programme, "rating"),
                        "start_ts", cursor / 1000L,
                        "stop_ts", end / 1000L));
            }
            cursor = end;
            index++;
        }
        return result;
    }

    /**
     * GET /live/<id>.m3u8: a live playlist that slides over the two one-second segments of the
     * clip, one step per second, with a discontinuity each time the clip starts over.
     */
    String livePlaylist(String channelId) {
        if (!channels.containsKey(channelId)) {
            return null;
        }
        long sequence = server.now() / 1000L;
        long first = sequence - 2;
        StringBuilder playlist = new StringBuilder();
        playlist.append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n");
        playlist.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        playlist.append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(first / 2).append('\n');
        for (long segment = first; segment <= sequence; segment++) {
            if (segment != first && segment % 2 == 0) {
                playlist.append("#EXT-X-DISCONTINUITY\n");
            }
            playlist.append("#EXTINF:1.000,\n").append(server.baseUrl()).append("media/hls/segment_").append(segment % 2).append(".ts\n");
        }
        return playlist.toString();
    }

    // ---------------------------------------------------------------------------------------
    // Sports, genres and search

    JsonObject sportFilter(BackendServer.Call call) {
        String categoryIdOrName = call.s("cat_id");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject sport : sports.values()) {
            JsonObject category = sportCategories.get(Json.s(sport, "category"));
            if (categoryIdOrName.isEmpty()
                    || Json.s(sport, "category").equals(categoryIdOrName)
                    || category != null && Json.s(category, "name").equalsIgnoreCase(categoryIdOrName)) {
                list.add(sport);
            }
        }
        Comparator<JsonObject> byStart = Comparator.comparingLong(this::sportStart);
        list.sort("old".equalsIgnoreCase(call.s("filter")) ? byStart : byStart.reversed());
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject sport : pageOf(list, call.page())) {
            items.add(sportItem(sport));
        }
        JsonObject root = Json.inList(items);
        if (call.page() == 1) {
            root.add("slider", sliders("sports"));
        }
        return paged(root, list.size(), call.page());
    }

    JsonObject genres(BackendServer.Call call) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject genre : genres.values()) {
            String id = Json.s(genre, "id");
            int movieCount = 0;
            for (JsonObject movie : movies.values()) if (hasGenre(movie, id)) movieCount++;
            int showCount = 0;
            for (JsonObject show : shows.values()) if (hasGenre(show, id)) showCount++;
            list.add(Json.obj(
                    "genre_id", id,
                    "genre_name", Json.s(genre, "name"),
                    "genre_image", server.image(Json.s(genre, "image")),
                    "movie_count", movieCount,
                    "show_count", showCount));
        }
        return Json.inList(list);
    }

    JsonObject movieByGenre(BackendServer.Call call) {
        return titlesByGenre(call, movies, this::movieItem);
    }

    JsonObject showByGenre(BackendServer.Call call) {
        return titlesByGenre(call, shows, this::showItem);
    }

    /** One page of the released titles in the call's genre, sorted by its filter. */
    private JsonObject titlesByGenre(BackendServer.Call call, Map<String, JsonObject> titles,
                                     Function<JsonObject, JsonObject> toItem) {
        String genreId = call.s("genre_id");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject title : titles.values()) {
            if (!Json.b(title, "upcoming") && hasGenre(title, genreId)) list.add(title);
        }
        sortContent(list, call.s("filter"));
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject title : pageOf(list, call.page())) {
            items.add(toItem.apply(title));
        }
        return paged(Json.inList(items), list.size(), call.page());
    }

    JsonObject search(BackendServer.Call call) {
        String query = fold(call.first("search_text", "keyword", "query"));
        List<JsonObject> movieItems = new ArrayList<>();
        List<JsonObject> showItems = new ArrayList<>();
        List<JsonObject> sportItems = new ArrayList<>();
        List<JsonObject> channelItems = new ArrayList<>();
        if (!query.isEmpty()) {
            for (JsonObject movie : movies.values()) {
                if (fold(Json.s(movie, "title")).contains(query)) movieItems.add(movieItem(movie));
            }
            for (JsonObject show : shows.values()) {
                if (fold(Json.s(show, "title")).contains(query)) showItems.add(showItem(show));
            }
            for (JsonObject sport : sports.values()) {
                if (fold(Json.s(sport, "title")).contains(query)) sportItems.add(sportItem(sport));
            }
            for (JsonObject channel : channels.values()) {
                if (fold(Json.s(channel, "title")).contains(query)) channelItems.add(channelItem(channel));
            }
        }
        JsonObject payload = new JsonObject();
        payload.add("movies", Json.arr(movieItems));
        payload.add("shows", Json.arr(showItems));
        payload.add("sports", Json.arr(sportItems));
        payload.add("livetv", Json.arr(channelItems));
        JsonObject root = Json.inObject(payload);
        root.addProperty("total_records", movieItems.size() + showItems.size() + sportItems.size() + channelItems.size());
        return root;
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private boolean hasGenre(JsonObject item, String genreId) {
        return contains(Json.a(item, "genres"), genreId);
    }

    private static boolean sharesGenre(JsonObject left, JsonObject right) {
        for (JsonElement genre : Json.a(left, "genres")) {
            if (contains(Json.a(right, "genres"), genre.getAsString())) return true;
        }
        return false;
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement element : array) {
            if (element.getAsString().equals(value)) return true;
        }
        return false;
    }

    /** Filters "new" (default), "old", "alpha" and "popular". */
    private static void sortContent(List<JsonObject> list, String filter) {
        Comparator<JsonObject> byDate = Comparator.comparing((JsonObject item) -> Json.s(item, "release_date"));
        switch (filter == null ? "" : filter.toLowerCase(Locale.ROOT)) {
            case "old":
                list.sort(byDate);
                break;
            case "alpha":
            case "a-z":
                list.sort(Comparator.comparing((JsonObject item) -> Json.s(item, "title")));
                break;
            case "popular":
            case "views":
                list.sort(Comparator.comparingInt((JsonObject item) -> Json.i(item, "views", 0)).reversed());
                break;
            default:
                list.sort(byDate.reversed());
        }
    }

    private int pageSize() {
        return Math.max(1, server.setting("page_size", 10));
    }

    private <T> List<T> pageOf(List<T> all, int page) {
        int from = (page - 1) * pageSize();
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize())));
    }

    /** Paging keys at the root, where the list parsers read them with the array envelope. */
    private JsonObject paged(JsonObject root, int total, int page) {
        root.addProperty("total_records", total);
        root.addProperty("load_more", page * pageSize() < total);
        return root;
    }

    /** Paging keys inside the object envelope, next to the lists. */
    private JsonObject pagedInside(JsonObject payload, int total, int page) {
        payload.addProperty("total_records", total);
        payload.addProperty("load_more", page * pageSize() < total);
        return Json.inObject(payload);
    }

    private long sportStart(JsonObject sport) {
        return startedAt + Json.i(sport, "starts_in_minutes", 0) * 60_000L;
    }

    /** Event times as the app reads bare times: Sao Paulo local time. */
    private static String formatLocal(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        return format.format(new Date(millis));
    }

    private static String stripHtml(String html) {
        return html.replaceAll("<[^>]*>", "").trim();
    }

    private static String slug(String title) {
        return fold(title).replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
    }

    private static String fold(String text) {
        String folded = Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return folded.toLowerCase(Locale.ROOT).trim();
    }
}

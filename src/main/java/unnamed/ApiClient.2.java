package unnamed;

import android.content.Context;
import android.util.JsonReader;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Vector;

public class ApiClient extends AsyncApi {

    public ApiClient(Context context) {
        super(context);
    }

    public void requestDiscovery(final EventListener listener) {
        bsj.b("Requesting discovery");
        String requestedGeo = settings.getSelectedRegionCC();
        String sourceRegion = settings.getSourceRegion();
        LinkedList<RequestParam> params = new LinkedList<>();
        params.add(new RequestParam("want_udp", "true"));
        params.add(new RequestParam("serial_no", settings.getDeviceIdHash()));
        if (!requestedGeo.equals("auto"))
            params.add(new RequestParam("requested_geo", requestedGeo + ",,"));
        if (sourceRegion != null && !sourceRegion.isEmpty())
            params.add(new RequestParam("source_geo", sourceRegion + ",,"));
        final DiscoveryResponse response = new DiscoveryResponse();
        performHttpRequest("v2/discover.json", params, new ResponseHandler() {
            @Override
            public void onResult(JsonReader reader) {
                Vector<ErrorStatus> status = new Vector<>();
                try {
                    status = ApiResponseParser.parseResponse(reader, response);
                } catch (IOException e) {
                    status.add(new ErrorStatus(-13, e.getLocalizedMessage()));
                }
                response.status = status;
                if (response.isSuccess()) {
                    settings.setLastDiscovery(response);
                    settings.updateCachedDiscovery(response);
                }
                if (response.getSourceRegion() != null)
                    settings.setSourceRegion(response.getSourceRegion());
                listener.onEvent(response);
            }

            @Override
            public void onError(Vector<ErrorStatus> status) {
                response.status = status;
                listener.onEvent(response);
            }
        });
    }

    public void requestTorrentClientList(final EventListener listener) {
        bsj.b("Requesting v2/torrent_client_list");
        final AppListResponse response = new AppListResponse(context);
        ResponseHandler handler = new ResponseHandler() {
            @Override
            public void onResult(JsonReader reader) {
                try {
                    response.status = ApiResponseParser.parseResponse(reader, response);
                    if (response.status.size() == 1 && response.status.get(0).errorCode == 0)
                        settings.setTorrentListResponse(response);
                } catch (IOException e) {
                    response.status = new Vector<>();
                    response.status.add(new ErrorStatus(-13, e.getLocalizedMessage()));
                }
                listener.onEvent(response);
            }

            @Override
            public void onError(Vector<ErrorStatus> status) {
                response.status = status;
                listener.onEvent(response);
            }
        };
        performHttpRequest("v2/torrent_client_list", new LinkedList<RequestParam>(), handler);
    }
}

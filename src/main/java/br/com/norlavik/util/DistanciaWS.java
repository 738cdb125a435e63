/*
 * Asks the Google Maps Directions API for the driving distance and time from the origin postcode
 * in ConfigSessao to a destination, returning the distance and keeping both values in static
 * fields. getDistancia and getTempo return what the latest calcular call stored, shared by all
 * callers. No failure is thrown: an empty route, or an API, I/O or interrupt error, leaves fixed
 * fallback strings.
 */
package br.com.norlavik.util;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.ConfigSessao;

import com.google.maps.DirectionsApi;
import com.google.maps.GeoApiContext;
import com.google.maps.errors.ApiException;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.TravelMode;
import com.google.maps.model.Unit;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistanciaWS {

    private static final Logger LOGGER = LoggerFactory.getLogger(DistanciaWS.class);

    private static String distancia;
    private static String tempo;

    public static String calcular(String destino) {
        String origem = ConfigSessao.getPropriedade("ceporigem") + ", Belo Horizonte";
        distancia = "20.00 km";
        tempo = "0 minutos";
        // A new context is built on every call and shut down when the call ends.
        GeoApiContext context = new GeoApiContext.Builder()
                .apiKey(ConfigSessao.getPropriedade("gmaps"))
                .build();
        try {
            DirectionsResult result = DirectionsApi.newRequest(context)
                    .mode(TravelMode.DRIVING)
                    .units(Unit.METRIC)
                    .origin(origem)
                    .destination(destino)
                    .await();

            // When no route or leg comes back, the distance takes a fixed fallback and tempo keeps
            // the value it was reset to above.
            if (result.routes != null && result.routes.length > 0
                    && result.routes[0].legs != null && result.routes[0].legs.length > 0) {
                distancia = result.routes[0].legs[0].distance.humanReadable;
                tempo = result.routes[0].legs[0].duration.humanReadable;
            } else {
                distancia = "30 km";
            }
        } catch (ApiException | InterruptedException | IOException ex) {
            BugsnagManager.notify(ex);
            distancia = "20 km";
        } finally {
            context.shutdown();
        }

        return distancia;
    }

    public static String getDistancia() {
        return distancia;
    }

    public static String getTempo() {
        return tempo;
    }

}

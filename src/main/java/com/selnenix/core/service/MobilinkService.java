package com.selnenix.core.service;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Future;

import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.web.client.RestTemplate;

public class MobilinkService {

    private RestTemplate restTemplate;

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /**
     * Returns an already completed Future: true only for HTTP 200, and false for any other status
     * or exception.
     */
    public Future<Boolean> sendSMS(String cellNum, String message) {
        try {
            URL url = new URL("http://203.0.113.10:10009/bvm/index.php/api/quickSms");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("HTTP_X_USERNAME", "YOUR_SMS_USERNAME");
            conn.setRequestProperty("HTTP_X_PASSWORD", "YOUR_SMS_PASSWORD");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The gateway expects the number without its leading zero
            DataOutputStream dataOutputStream = new DataOutputStream(conn.getOutputStream());
            // Example: 03001234567 is sent as 3001234567. Only one leading zero is dropped, and a
            // null number throws, giving false.
            dataOutputStream.writeBytes("msisdn=" + URLEncoder.encode(cellNum.startsWith("0") ? cellNum.substring(1, cellNum.length()) : cellNum, "UTF-8")
                + "&text=" + URLEncoder.encode(message, "UTF-8")
                + "&mask=" + URLEncoder.encode("ExampleSender", "UTF-8"));

            dataOutputStream.flush();
            dataOutputStream.close();

            // getResponseCode sends the request and waits for the reply, so the body must be
            // closed before this point.
            if (conn.getResponseCode() == 200) {
                conn.disconnect();
                return new AsyncResult<>(true);
            }
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            return new AsyncResult<>(false);
        }
        return new AsyncResult<>(false);
    }

}

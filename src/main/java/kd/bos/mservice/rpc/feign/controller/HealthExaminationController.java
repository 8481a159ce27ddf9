/*
 * Answers handshake health probes. Node load is reported in the HandShakeStatus response header,
 * and the caller's code header is echoed back. The status comes from the node health level given
 * by MserviceStatusManger and from whether the instance is paused by the monitor.
 */
package kd.bos.mservice.rpc.feign.controller;

import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.MserviceStatus;
import kd.bos.mservice.monitor.MserviceStatusManger;
import kd.bos.mservice.rpc.handshake.entity.HandShakeStatus;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class HealthExaminationController {

    /**
     * 健康检查
     */
    @RequestMapping(value = "/health/handShake", method = RequestMethod.POST)
    public ResponseEntity<Void> handShake(@RequestHeader("code") String checkCode) {
        MserviceStatus mst = MserviceStatusManger.getMserviceStatus();
        int level = mst.getNodeHealthLevel().getLevel();
        HttpHeaders headers = new HttpHeaders();
        // REFUSE is sent when the level is at or above OVERLOAD or the instance is paused.
        // Otherwise BUSY is sent when the level is at least BUSY, and NORMAL is sent below that.
        if (HealthLevel.OVERLOAD.getLevel() > level && !Instance.isPausedServiceByMonitor()) {
            if (HealthLevel.BUSY.getLevel() <= level) {
                headers.add("HandShakeStatus", HandShakeStatus.BUSY.name());
            } else {
                headers.add("HandShakeStatus", HandShakeStatus.NORMAL.name());
            }
        } else {
            headers.add("HandShakeStatus", HandShakeStatus.REFUSE.name());
        }
        headers.add("code", checkCode);
        // The HTTP status is always 200 with an empty body, so callers must read the outcome from
        // the headers.
        return ResponseEntity.ok().headers(headers).build();
    }
}

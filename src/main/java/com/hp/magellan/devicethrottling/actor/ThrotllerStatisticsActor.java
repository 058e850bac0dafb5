/*
 * Counts throttler events per DPID and periodically writes the counts through a statistic service.
 * ThrottlerEvent messages increment an in-memory entry per DPID. A self-sent TICK, re-armed after
 * each save, writes one record for each DPID with new events, stamped with the save time truncated
 * to the minute or hour. The tick period in minutes is read from SystemConfig and checked again on
 * every message, so a changed setting cancels the pending tick and schedules a new one.
 */
package com.hp.magellan.devicethrottling.actor;

import akka.actor.ActorSystem;
import akka.actor.Cancellable;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.japi.Creator;

import com.hp.magellan.api.ThrottlerStatisticService;
import com.hp.magellan.config.SystemConfig;
import com.hp.magellan.devicethrottling.ThrottlerEvent;
import com.hp.magellan.devicethrottling.message.CountMessage;
import com.hp.magellan.devicethrottling.statistics.ThrottlerStatistic;
import com.hp.of.lib.dt.DataPathId;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

public class ThrotllerStatisticsActor extends UntypedActor {

	private static final Logger log = LoggerFactory.getLogger(ThrotllerStatisticsActor.class);
	
	private transient Cancellable cancellable = null;	
	/**
	 * Kept as the last value read so that onReceive can detect a changed setting.
	 */
	private long tickInterval = SystemConfig.interval(); // in minutes

	/**
	 * Keyed by the event DPID; HashMap accepts a null key, so events that carry no DPID are
	 * counted together under it.
	 */
	private Map<DataPathId, ThrottlerStatisticEntry> statisticEntries = new HashMap<DataPathId, ThrottlerStatisticEntry>();
	private ThrottlerStatisticService throttlerStatistic;
	
	/**
	 * The mutable count for one DPID; time and dpid are filled in only just before a save and
	 * appear in its log line.
	 */
	public static class ThrottlerStatisticEntry{

		public long time;
		public int numeberOfEvents = 0;
		public DataPathId dpid;
		
		@Override
		public String toString() {
			return "ThrottlerStatisticEntry [time=" + time + ", numeberOfEvents=" + numeberOfEvents + ", dpid=" + dpid
					+ "]";
		}		
	}
			
	/**
	 * The service receives one create call per DPID with new events at each tick.
	 */
	public ThrotllerStatisticsActor(ThrottlerStatisticService throttlerStatistic) {
        this.throttlerStatistic = throttlerStatistic;
    }

    public static Props props(final ThrottlerStatisticService throttlerStatistic) {
      return Props.create(new Creator<ThrotllerStatisticsActor>() {
        
    	private static final long serialVersionUID = 1L;

        public ThrotllerStatisticsActor create() throws Exception {
          return new ThrotllerStatisticsActor(throttlerStatistic);
        }
      });
    }
    
	@Override
	public void aroundPreStart() {
		super.aroundPreStart();
	
		log.info("Start <ThrotllerStatisticsActor>");
		
		scheduleTick();
	}

	@Override
	public void aroundPostStop() {
		super.aroundPostStop();
		
		if (cancellable != null) {
			cancellable.cancel();
		}
	}
	
	private void scheduleTick() {
	    ActorSystem system = getContext().system();
	    // The unit here is minutes, unlike the millisecond ticks of the device counter.
	    FiniteDuration interval = Duration.create(tickInterval, TimeUnit.MINUTES);

	    cancellable = system.scheduler().scheduleOnce(interval, getSelf(),
	        CountMessage.TICK, system.dispatcher(), null);
	}
	
	private void saveStatistic(){
		long time = System.currentTimeMillis();
		for (Iterator<Map.Entry<DataPathId, ThrottlerStatisticEntry>> i = statisticEntries.entrySet().iterator(); i.hasNext();) {
			Map.Entry<DataPathId,ThrottlerStatisticEntry> entry = i.next();
			// Only devices with events since the last save are written, and the counter is reset
			// after a successful save. Entries are never removed, so the map keeps one entry per
			// DPID ever seen.
			if (entry.getValue().numeberOfEvents > 0){		
				entry.getValue().dpid = entry.getKey();
				entry.getValue().time = time;
				log.info("Saving thottler statistic events {} ", entry.getValue().toString());

				ThrottlerStatistic statisticEvent = new ThrottlerStatistic();
				statisticEvent.setDpid(entry.getValue().dpid);
				statisticEvent.setNumberOfEvents(entry.getValue().numeberOfEvents);
				
				// Save statistic event time with ajusted seconds
				Calendar instance = Calendar.getInstance();
				instance.setTimeInMillis(time);
				instance.set(Calendar.MILLISECOND, 0);
				instance.set(Calendar.SECOND, 0);
				// With a 15-minute interval, a save at 10:37:42.518 is stamped 10:37:00.000; with
				// 60 minutes or more it becomes 10:00:00.000, in the default time zone.
				if(tickInterval >= 60 ) {
					instance.set(Calendar.MINUTE, 0);
				}
				
				statisticEvent.setTime(instance.getTimeInMillis());
				
				try {
					throttlerStatistic.create(statisticEvent);
					entry.getValue().numeberOfEvents = 0;
				} catch (RuntimeException e) {
					// The count is kept for the next tick.
					log.error("Could not save throttler statistic {}", entry.getValue(), e);
				}
			}
		}
	}
	
	@Override
	public void onReceive(Object message) throws Exception {
		
		// Runs before the message is handled, so a new interval takes effect on whatever message
		// arrives first after the setting changes.
		if (tickInterval != SystemConfig.interval() ) {
			tickInterval = SystemConfig.interval();
			if (cancellable != null) {
				cancellable.cancel();
			}		
			scheduleTick();
		}
		
        // Messages other than ThrottlerEvent and CountMessage fall through both branches and are
        // dropped without calling unhandled.
        if (message instanceof ThrottlerEvent){
        	
        	ThrottlerEvent event = (ThrottlerEvent)message;
        	
    		DataPathId dpid = event.getDpid();
    		
    		if(statisticEntries.containsKey(dpid)) {
    			statisticEntries.get(dpid).numeberOfEvents++;
    		} else {
    			
    			ThrottlerStatisticEntry eventStatistic = new ThrottlerStatisticEntry();
    			eventStatistic.numeberOfEvents++;
    			
    			statisticEntries.put(dpid, eventStatistic);
    		}   
    		
        } else if(message instanceof CountMessage) {
			
			CountMessage countMessage = (CountMessage)message;
			
			// The tick is rescheduled after the save; a save that fails keeps its counts for it.
			if(countMessage == CountMessage.TICK ){
				saveStatistic();
				scheduleTick();
			}   		
        } 
	}	
}

/*
 * Answers questions about the commands that can run on synoptic beans. Command names map to the
 * input kind each needs through a fixed table. For each bean type, the public methods of the
 * type's visible-command class are found once by reflection and cached by name.
 * isInvalidZoneCommand filters zone commands by zone typology and by which beans exist for the
 * zone's secId. Each probe reads beans through the session's client manager and treats a failure
 * as false.
 */
package axs.web.synoptic;

import axs.interfaces.status.GateStatusCommand;
import axs.interfaces.visible.CeiBaseVisibleCommand;
import axs.interfaces.visible.ZoneVisibleCommand;
import axs.util.ZoneUtils;
import axs.web.shiro.AxsSubject;
import axs.wsm.beans.BeanMetaData;
import axs.wsm.beans.CommandMethod;
import axs.wsm.beans.ExtHsycoIOServerBean;
import axs.wsm.beans.ExtJaceBean;
import axs.wsm.data.query.IdFilter;
import axs.wsm.descriptor.ControllableDescriptor;
import axs.wsm.descriptor.ZoneDescriptor;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CommandMetadata {
	
	/**
	 * Several names share one kind; for example, both openEntry and openExit need OPENING_COUNT. A
	 * name missing from this table gives null from getInput.
	 */
	private final ImmutableMap<String, CommandInput> inputs = ImmutableMap.<String, CommandInput>builder()
			.put("download", CommandInput.FIRMWARE_DOWNLOAD)
			.put("openEntry", CommandInput.OPENING_COUNT)
			.put("openExit", CommandInput.OPENING_COUNT)
			.put("setTime", CommandInput.DATE_TIME)
			.put("killAction", CommandInput.ACTION)
			.put("sendTrap", CommandInput.ENABLED_CUSTOM_TRAP)
			.put("resetApbUsersMap", CommandInput.APB_GROUP)
			.put("getHardwareInfo", CommandInput.FM_OR_FC)
			.put("getSystemStats", CommandInput.FM_OR_FC)
			.put("acquireFieldManager", CommandInput.FM_TO_ACQUIRE)
			.put("acquireSiteFieldManager", CommandInput.FM_TO_ACQUIRE_SITE)
			.put("updateFmSoftware", CommandInput.FM_OR_FC)
			.put("backupProperties", CommandInput.FM_NON_LOCAL)
			.put("restoreProperties", CommandInput.FM_NON_LOCAL)
			.put("stopDbSynchronization", CommandInput.FM_NON_LOCAL)
			.put("redoExportTransaction", CommandInput.EXPORT_TRANSACTION)
			.put("setProc", CommandInput.PROC)
			.put("setTraxProc", CommandInput.PROC)
			.put("setUltraxProc", CommandInput.PROC)
			.put("setUltramaxProc", CommandInput.PROC)
			.put("setSuperMaxProc", CommandInput.PROC)
			.put("setSuperMaxPlusProc", CommandInput.PROC)
			.put("setSuperTraxProc", CommandInput.PROC)
			.put("setInfoTraxProc", CommandInput.PROC)
			.put("setTraxGateProc", CommandInput.PROC)
			.put("setMaxGateProc", CommandInput.PROC)
			.put("setZoneSize", CommandInput.ZONE_SIZE)
			.put("deleteProc", CommandInput.DELETE_PROC)
			.put("executeJob", CommandInput.JOB)
			.put("sendEmail", CommandInput.EMAIL)
			.put("stopJob", CommandInput.RUNNING_JOB)
			.put("closeAllSelections", CommandInput.SELECTION_END)
			.put("firmwareUpdate", CommandInput.FIRMWARE_UPDATE)
			.put("setPersistentDisplayMessage", CommandInput.IDLE_MESSAGE)
			.build();
	
	/**
	 * Input kinds whose commands on bean types 3 or 4 are flagged by isFmcToWsmCommand.
	 */
	private final ImmutableSet<CommandInput> fmcToWsm = Sets.immutableEnumSet(
			CommandInput.FM_OR_FC,
			CommandInput.FM_NON_LOCAL,
			CommandInput.FM_TO_ACQUIRE);

	private final ImmutableSet<String> secGateOnlyZoneCommands = ImmutableSet.<String>builder()
			.add(CeiBaseVisibleCommand.SEC_ZONE_COMMANDS)
			.add(GateStatusCommand.GATE_ZONE_COMMANDS)
			.build();

	private final ImmutableSet<String> apbOnlyZoneCommands = ImmutableSet.copyOf(ZoneVisibleCommand.APB_ZONE_COMMANDS);
	
	/**
	 * Unbounded cache keyed by bean type, where a type with no visible-command class maps to an
	 * empty map. Overloads share a name, so only the method getMethods lists last for each name is
	 * kept.
	 */
	private final LoadingCache<Short, ImmutableMap<String, Method>> commandCache = CacheBuilder.newBuilder()
			.build(new CacheLoader<Short, ImmutableMap<String, Method>>() {
				public ImmutableMap<String, Method> load(Short key) throws Exception {
					Map<String, Method> result = Maps.newHashMap();
					Class<?> visibleClass = BeanMetaData.visibleCommand(key);
					Method[] methods = (visibleClass != null) ? visibleClass.getMethods() : new Method[0];
					for (Method m : methods) {
						result.put(m.getName(), m);
					}
					return ImmutableMap.copyOf(result);
				}
			});

	public Method getCommandMethod(short type, String name) {
		// Returns null when the type has no public method with this name.
		return commandCache.getUnchecked(type).get(name);
	}
	
	public ImmutableSet<String> getCommands(short type) {
		return commandCache.getUnchecked(type).keySet();
	}

	public CommandInput getInput(String command) {
		return inputs.get(command);
	}

	public boolean isFmcToWsmCommand(short type, String command) {
		// A command missing from the input table yields null, which the set doesn't contain, so
		// the result is false.
		return (type == 3 || type == 4) &&
				fmcToWsm.contains(inputs.get(command));
	}

	public boolean isManagedCommand(short type, String command) {
		return BeanMetaData.isManagedCommand(new CommandMethod(type, getCommandMethod(type, command)));
	}

	/**
	 * Returns false for every non-zone descriptor. For a zone, true marks the method as not valid
	 * for that zone's typology and site.
	 */
	public boolean isInvalidZoneCommand(ControllableDescriptor descriptor, Method method) {
		
		if (descriptor.getType() != 2) {
			return false;
		}
		ZoneDescriptor zone = (ZoneDescriptor) descriptor;
		String command = method.getName();

		//GENERIC ZONE
		if(zone.getTypology() != 0){
			//cant clear counter
			if(command.equals("clearCounter")){
				return true;
			}
			//cant set available
			if(command.equals("available")){
				return true;
			}
		}else {
			// This branch only runs for typology 0, so the test reduces to rejecting setArmed and
			// setDisarmed.
			if (zone.getTypology() != 2 && zone.getTypology() != 3 && 
					(command.equals("setArmed") || command.equals("setDisarmed"))) {
				return true;
			}
		}

		//PERIMETRIC_ZONE
		if(zone.getTypology() == 3){	
			//cant send request status to only HSYCOIOServer (Not galaxy)
			if(command.equals("sendRequestStatus") && isHsycoIOServer(zone.getSecId())){
					return true;
			}
		
			// acknowledge with any parameters is rejected here. Without parameters, it is rejected
			// only when isGalaxy is true and isHsycoIOServerGalaxy is false.
			if (command.equals("acknowledge")){
				if(method.getParameterTypes().length != 0 ){
					return true;
				}
				if(isGalaxy(zone.getSecId())){
					if(!isHsycoIOServerGalaxy(zone.getSecId())){
						return true;
					}
				}
			}
			
			// setForced is only for galaxy site
			if(command.equals("setForced") && 
					!isGalaxy(zone.getSecId()) && 
					!isHsycoIOServerGalaxy(zone.getSecId())){
				
				return true;
					
			}
			
			// output and input enable/disable commands only for ceiM81
			if((command.equals("setOutputOn") || 
					command.equals("setOutputOff") ||
					command.equals("setInputDisabled") ||
					command.equals("setInputEnabled") ||
					command.equals("setOutputDisabled") ||
					command.equals("setOutputEnabled")) &&
					!isS81(zone.getSecId())){

				return true;
			}			
		}
				
		// A command that survives the checks above must still appear in the typology's command
		// list.
		List<String> commandList = Arrays.asList(ZoneUtils.getCommands(zone.getTypology()));
		return !commandList.contains(command);
	}

	private boolean isS81(int secId) {
		try{
			// True when at least one bean of type 188 has this id; a RemoteException reads as
			// false.
			int size = AxsSubject.getClientManager().readBean((short) 188, new IdFilter(secId)).size();
			if (size > 0){
				return true;
			}
			return false;
		}catch(RemoteException e){
			return false;
		}
	}

	private boolean isHsycoIOServerGalaxy(int secId) {
		try {
			Collection<ExtHsycoIOServerBean> res = AxsSubject.getClientManager().readBean((short) 194, new IdFilter(secId));
			if(res.size() > 0){
				// Only the first bean returned is examined, and it yields true only when it is
				// non-null with protocol 0.
				ExtHsycoIOServerBean hsyco = res.iterator().next();
				if(hsyco == null){
					return false;
				}
				if(hsyco.getProtocol() == 0){
					return true;
				} else {
					return false;
				}
			}
			return false;
		}catch(RemoteException e){
			return false;
		}
	}

	
	private boolean isHsycoIOServer(int secId) {
		try{
			// A pure presence test that ignores protocol, unlike the Galaxy variant.
			int size = AxsSubject.getClientManager().readBean((short) 194, new IdFilter(secId)).size();
			if (size > 0){
				return true;
			}
			return false;
		}catch(RemoteException e){
			return false;
		}
	}

	private boolean isGalaxy(int secId) {
		try {
			// Applies the same first-bean, protocol-0 rule to type 148 beans, and here any
			// Throwable gives false, not just RemoteException.
			Collection<ExtJaceBean> res = AxsSubject.getClientManager().readBean((short) 148, new IdFilter(secId));
			if(res.size() > 0){
				ExtJaceBean jace = res.iterator().next();
				if(jace == null){
					return false;
				}
				if(jace.getProtocol() == 0){
					return true;
				} else {
					return false;
				}
			}
			return false;
		} catch (Throwable e) {
			return false;
		}
	}
}

// Stand-in for the WSM client library's axs.wsm.data.query.GeopositionFilter: by geo state, id and bean type.
package axs.wsm.data.query;

import com.fasterxml.jackson.databind.JsonNode;

public class GeopositionFilter implements Filter {

	public enum GeoEnabledPolicy {
		GEO_SHOWN
	}

	private GeoEnabledPolicy geoEnabledPolicy;
	private Integer id;
	private Short beanType;

	public void setGeoEnabledPolicy(GeoEnabledPolicy geoEnabledPolicy) {
		this.geoEnabledPolicy = geoEnabledPolicy;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setBeanType(short beanType) {
		this.beanType = beanType;
	}

	@Override
	public boolean accept(JsonNode object) {
		return (geoEnabledPolicy != GeoEnabledPolicy.GEO_SHOWN || object.path("geo").path("enabled").asBoolean())
				&& (id == null || object.path("id").asInt() == id)
				&& (beanType == null || object.path("type").asInt() == beanType);
	}
}

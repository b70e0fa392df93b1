/*
 * Holds two stateless mapping functions that turn gateway API records into portal model objects
 * for OData services. serviceMapper reads a GatewayAPI whose definition is an ODataAPI and copies
 * its name, description, id, icon, versions, access token and OData version into an ODataService
 * through the builder. endPointMapper wraps one base URL string in an EndPoint with a generated
 * key. Both are java.util.function.Function constants, so callers can pass them straight to stream
 * map calls.
 */
package com.zallador.apigateway.acdl.odata.mappers;

import com.zallador.apigateway.acdl.base.builder.EndPointBuilder;
import com.zallador.apigateway.acdl.base.mapper.PortalObjectMappers;
import com.zallador.apigateway.acdl.odata.builder.ODataServiceBuilder;
import com.zallador.apigateway.acdl.utils.SecurityDefnReader;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.odata.ODataAPI;
import com.zallador.apigateway.model.api.EndPoint;
import com.zallador.apigateway.model.api.ODataService;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.function.Function;

/**
 * Extends PortalObjectMappers, which is where the unqualified getVersionFamily call below
 * resolves.
 */
public class PortalODATAObjectMappers extends PortalObjectMappers {
	
	/**
	 * A single shared instance: each apply call builds a fresh ODataService from the given API and
	 * keeps nothing between calls.
	 */
	public static final Function<GatewayAPI, ODataService> serviceMapper = new Function<GatewayAPI, ODataService>() {
		@Override
		public ODataService apply(GatewayAPI t) {
			// The cast throws ClassCastException if the definition is not an ODataAPI, so this
			// mapper only accepts OData APIs; the definition is used only to supply the OData
			// version at the end.
			ODataAPI api = (ODataAPI) t.getApiDefinition();
			// The token is the security definitions from SecurityDefnReader joined with commas, so
			// two entries a and b give "a,b". An inactive API gets an empty token, and
			// SecurityDefnReader is not called at all in that case.
			String accesstoken = t.getIsActive() ? String.join(",", SecurityDefnReader.read(t)) : "";

			// When the API has no icon of its own, a fixed built-in image string is used instead,
			// so the service never gets a null icon from this mapper.
			String icon = t.getApiIcon()!=null?t.getApiIcon():"iVBORw0KGgoAAAANSUhEUgAAADYAAAAnCAYAAABEz7vjAAAABHNCSVQICAgIfAhkiAAAAAlwSFlzAAAOxAAADsQBlSsOGwAAABl0RVh0U29mdHdhcmUAd3d3Lmlua3NjYXBlLm9yZ5vuPBoAAAehSURBVGiBzZl5VFTXHcc/980MwyKrRlxQEULcUBFF0AEkBgVFUSu1uETBeNC49MQmtrb1NKQnJ6fWnNjE1mNtVUJMTa3RuLRq3HFBjRZFY+pSBeIKFRBEYZZ3+weKIswwwlPz+fP+tu9v5r777r1P0EI8Imf4GwyWBIlIAEKB9sBLQBlC3kaKfAE5qk33z4rcVZdaWs9ZRHMDPU3TuwlF/aWQTAIMToSoCHYIyZLyQ1n7m1vXWZ6+sbhMvY+1YJGERYCumXX/oepdZlfuX/m/ZsY3yVM15jlwamvFqNuKlIM0qH1FKiRU5GRd1CBXA5xuzGvQG35CUXcjZD8N6xcrCvFlOVlnNMwJgOKcW6YidLaNGjcF0FZV2eQTl+ajcV7nGvOOLvg5METr4g8IllZWaZ20yanoF5veyabKS4CL1sXrCVHkkPKcT3N8Yqf2k6oyAzABfiDvSJR/g1xXcShrh9P5mnLwMk37SAgxvyWinRRyRCLOgsxw4LXPqpeTqvZn3XQinwPi0ly9rbIERKunVvqskBRYrfqoqmN/veXIzeEz5m1Von9QTQEIAvUGa1ZTbk0sHuprGsnRmkTf6OnRjhwcNyboqqkcDZHIHzuyO25M4q+pGg2RqD0d2Zt6j7lpqEVjhMONt93GvE3TBwAdNNejFVI63GPqnxzo0D/DvcrNvAzUNJzecj1/pBD7HNnrNdbGNL1DlTBvBcKfqaqWIimoMASud+RSd57yjc/wttks+0D0ffbKWojA3VW9E2Xs0k/URIZ8y7lz8kmXuqlmqzZ/BiL0+SpsNi4gRwgpP/O64XHaJ3Za7JMOCoCPKe1HAkY/f30tR0AvqYrd3jHpbz4+rgBCCj54Qbq0woCUf/KKTnv94YDwMU19VQpl74tUpSE1NiHC7x5cc06P0I2FBs9eHXqdwuwJCUxOiqZDG19KK+6ycc9xPszeStX9GgB8PD34auk7dTHVZgu5py+wcuMebpSUOa2qY1s/hkX1YcuBE5Teuducxow6qX4MDFMkMtKR54pFGfx29gSq7tWQvS2Hq7dKmT8liY0fvYOLofZtodcphHULxNfLg/yLRVgsVt6aPJKj2e8zoGeQ06qiw7rxhwXT6NjWrzlNPUDE+8ZM7aMH7FYeOjCUlPhIduaeZtLCT7CpKkIIlv0inSlJMaQnx/HnL3fX+Z86X8hPF6+pi92w5Gcs/9UMoqb+GlWtnRURvYKJ7B1Ca+9W5OZf4OvcfADCe3QlYXAYAMlDBtC/RxBf7DhMtdlC75DOmPp2o10bH05fKOSrfd8gpf1ZpkrdZAXwsOcwOrY/AH/8Yic2VQVASsnirM21AuIG2E2+9/hZth08yStd2hPRMxiAd2emsGvFIuamJvD6qFjW/34+GeNrT0YTE00kxdbuC2amxJM5KwU3VxdmpQzj4Or3WJCWTGrCYNa89ya/yRhvt24tcqACmO2ZQzq3A+Bi0Y1649/fvE1l1X2COzne/OdfKAIgsMNLAGRvy2HYrPfpPnY+oePfpuB6CbNShgOwYOlaNuw6CkDcjEwCR86lrKKKjXuPMeatJQSPmkdoytucOHeZmSnxKIr9w7+EV/TAZexsoYSoDXZ1MTQY1+mUOrs9HprNVhsAV64VU222MG9iIn1CuuDr5YGb8dEdkdJIvuLSCizWQmaMG0q/7l0J8PfD3dVIGx9PiksrGq8LegXkaXvCrlwrBqB71471xoM6tsXd1Vhnt0fPoAAALl+tvZ5YmD6Gsxs+ZIQpjDMXi7h66zYG/aNbctHIvzBxhInvNi0lLTmOguvFnC+4DoBe5/B2/b4ihLLZnnX74VMAzJkwHL3u0UZ//pQkAHY8sDdGVO8QkuMGcPlqMWcuFeHp4caCtGT2ffMtI+f+jk/WbaekrLJejHywwDwu+t2MFApvlBA3I5Mln25t8scEkJJT+nKd3Olt5RY0PC1vP5zHgZPnGNK/J9uWLWRXbj4RoS+TOLgvF4tusvLLPfX8Qzq3Y2H6GHoEBZAUE47ZbGXe4tWoqsRstmCzqQQH+JOaMJiwboHEhveoF3/p+9pbtTk/SWDPsbNsOXCCynvV+Pt5k5poIsC/NamJpiYbE4hDOgpOWd06h1mAxEY6Z8v+k3i1cmNoRC+GDepDgH9rNu8/wRuZKyivrALAzejCtNFD8PRwo1+PIDzcjOw4fIrZH6wi73wBADZVpaSsknGvRpAcF8Gt0nL2HD9LSOf2fPy3fwHwn4JrRPUOYVRsOCNjwlm3/TB55wtIigln3NCBGHQ6/v51LqEvd+Ivm/Zy9151Y32ZrVZ9eu2kHjHP6F1ZeQQH5zBFEXh5uFN1vxrLg8WgORj0Ogx6Pfeqa+z6uLsasVitdXWEEBhdDFTX2F3AH2f5nUNZc+qeVu/o6UGgngB8m636xVOks1h6lx77vKJuRbhzaPVloaivAU0/nT9MyoWiji099nkFPHGnUZ6TnSdtOhNw9IVIaz7/FYo6tDwnO+/hQIOXQc3VvNKayJAsY6WxRAh6AZp/u9KQaoFYrrNYUsuOrC183NDER4lMvae1MFEn5XCJiEbI9iDbgGhwu/WcqEZyEyG+E8idZmFdf+/g2huNOf4fU96YaRs38YEAAAAASUVORK5CYII=";
			
			// The system version is turned into text with String.valueOf, so a value such as 3 is
			// stored as "3".
			return new ODataServiceBuilder().withName(t.getApiName())
					.withLongDescription(t.getApiDescription())
					.withKey(t.getId())
					.withIcon(icon)
					.withSystemVersion(String.valueOf(t.getSystemVersion()))
					.withVersionFamilyRef(getVersionFamily(t))
					.withVersion(t.getApiVersion())
					.withAccessToken(accesstoken)
					.withODataVersion(api.getODataVersion())
					.createODataService();
		}
	};

	/**
	 * Maps one endpoint base URL to an EndPoint. Each call asks PGUuidStringGenerator for a key,
	 * and the key does not depend on the URL.
	 */
	public static final Function<String, EndPoint> endPointMapper = new Function<String, EndPoint>() {
		@Override
		public EndPoint apply(String t) {			
			return new EndPointBuilder().withKey(PGUuidStringGenerator.generate()).withBaseUrl(t).createEndPoint();
		}
	};
}

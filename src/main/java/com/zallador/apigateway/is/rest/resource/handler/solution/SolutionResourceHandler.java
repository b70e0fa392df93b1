/*
 * Serves REST create, update, read and delete requests for solution resources by moving data
 * between the service pipeline and the solution store. Each method fetches the solution manager
 * and converter factory beans afresh. The SOLUTION converter maps the pipeline to and from a
 * Solution, and the manager's persistence handler performs the save, fetch, query or delete.
 * Create and update clear the pipeline before writing the saved solution back, so the response
 * carries only that solution. The target id always comes from the "$resourceID" pipeline field.
 */
package com.zallador.apigateway.is.rest.resource.handler.solution;

import com.zallador.apigateway.api.model.solution.Solution;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.manager.SolutionManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.converter.SolutionConverter;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.util.List;

public class SolutionResourceHandler implements IResourceHandler {


    /* (non-Javadoc)
     * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#handlePostRequest(com.wm.data.IData)
     */
    @Override
    public void handlePostRequest(IData pipeline) throws Exception {
        SolutionManager manager = (SolutionManager) BeanConfigUtil.getInstance().getBean("solutionManager");
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        SolutionConverter converter = convFactory.getConverter(ResourceType.SOLUTION, SolutionConverter.class);

        // create object from the input
        Solution solution = converter.convertToObject(pipeline);
        // if valid save it back in the store
        if (solution != null) {
            // The saved entity returned by the store replaces the converted one, so the response
            // reflects what was stored. When conversion yields null, nothing is saved and null is
            // passed to convertToIData below.
            solution = manager.getPersistenceHandler().saveEntity(solution.getEntityId(), solution);
        }
        // clear the input and convert solution to the output
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);
        // Because the pipeline was cleared just above, a fresh cursor is taken here and the
        // request's input fields do not reach the response.
        converter.convertToIData(solution, pipeline.getCursor());
    }



    /* (non-Javadoc)
     * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#handlePutRequest(com.wm.data.IData)
     */
    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
        SolutionManager manager = (SolutionManager) BeanConfigUtil.getInstance().getBean("solutionManager");
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        SolutionConverter converter = convFactory.getConverter(ResourceType.SOLUTION, SolutionConverter.class);

        // Copies the id from the resource path into "id" before conversion, so the entity id comes
        // from the path and any "id" already sent in the request is overwritten.
        IDataUtil.put(pipeline.getCursor(), "id", IDataUtil.get(pipeline.getCursor(), "$resourceID"));
        Solution solution = converter.convertToObject(pipeline);
        // if valid save it back in the store
        if (solution != null) {
            solution = manager.getPersistenceHandler().saveEntity(solution.getEntityId(), solution);
        }

        // clear the input and convert solution to the output
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);
        converter.convertToIData(solution, pipeline.getCursor());
    }

    /* (non-Javadoc)
     * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#handleGetRequest(com.wm.data.IData)
     */
    @Override
    public void handleGetRequest(IData pipeline) throws Exception {
        SolutionManager manager = (SolutionManager) BeanConfigUtil.getInstance().getBean("solutionManager");
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        SolutionConverter converter = convFactory.getConverter(ResourceType.SOLUTION, SolutionConverter.class);

        String solutionId = IDataUtil.getString(pipeline.getCursor(), "$resourceID");
        // A null or empty "$resourceID" means list all solutions. For example, "$resourceID" = ""
        // runs the get-all query and writes the results as an array onto the pipeline, which is
        // not cleared in this branch.
        if (solutionId == null || solutionId.isEmpty()) {
            // get all solution, so get all query is needed
            List<Solution> solutions = manager.getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
            converter.convertToIDataArray(solutions.toArray(new Solution[0]), pipeline.getCursor());

        } else {
            // A non-empty id fetches a single solution, which is written back after the pipeline
            // is cleared.
            Solution solution = manager.getPersistenceHandler().getEntity(solutionId);
            // clear the input and convert solution to the output
            Service.doInvoke("pub.flow", "clearPipeline", pipeline);
            converter.convertToIData(solution, pipeline.getCursor());
        }

    }



    /* (non-Javadoc)
     * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#handleDeleteRequest(com.wm.data.IData)
     */
    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        String strategyId = IDataUtil.getString(pipeline.getCursor(), "$resourceID");

        // A missing or empty id returns 404 without touching the store. Otherwise the entity is
        // deleted and 204 is returned, and the caller uses the returned int as the HTTP status.
        if (strategyId == null || strategyId.isEmpty()) {
            // id is not set
            return 404;
        } else {

            SolutionManager manager = (SolutionManager) BeanConfigUtil.getInstance().getBean("solutionManager");

            manager.getPersistenceHandler().deleteEntity(strategyId);
            return 204;
        }

    }

}

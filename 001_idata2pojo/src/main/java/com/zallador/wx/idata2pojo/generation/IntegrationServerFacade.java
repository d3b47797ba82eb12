package com.zallador.wx.idata2pojo.generation;

import com.zallador.wx.idata2pojo.ConversionException;
import com.zallador.wx.idata2pojo.Converter;
import com.zallador.wx.idata2pojo.svc.GetNodeInput;
import com.zallador.wx.idata2pojo.svc.GetNodeOutputForDocumentType;
import com.zallador.wx.idata2pojo.svc.GetNodeOutputForService;
import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.IOException;

/**
 * Facade to the integration server. Fetches the node
 * of a document type or service and returns it as POJO.
 */
public class IntegrationServerFacade {

    private Context context = new Context();

    /**
     * Connects right away, so an unreachable server or bad credentials fail at construction.
     */
    public IntegrationServerFacade(String host, int port, String user, String pass) throws ServiceException {
        context.connect(host, port, user, pass);
    }

    /**
     * Get the document type as POJO.
     *
     * @param documentType full name of the doc type in the Integration Server, format is folder:name
     * @return the document type as Java class
     * @throws GenerationException
     */
    public GetNodeOutputForDocumentType getDocumentType(String documentType) throws GenerationException {
        try {
            IData data = fetchFromIntegrationServer(documentType);
            return Converter.toPojo(GetNodeOutputForDocumentType.class, data);
        } catch (ServiceException | ConversionException | InvalidDatatypeException | IOException e) {
            throw new GenerationException("Generation Exception", e);
        }
    }

    /**
     * Get the service signature as POJO.
     *
     * @param serviceName full name of the service in the Integration Server, format is folder:service
     * @return the service as Java class
     * @throws GenerationException
     */
    public GetNodeOutputForService getService(String serviceName) throws GenerationException {
        try {
            // Requires a "folder:service" name; without a colon this throws
            // ArrayIndexOutOfBoundsException, which is not among the caught exceptions.
            String localServiceName = serviceName.split(":")[1];
            IData data = fetchFromIntegrationServer(serviceName);
            GetNodeOutputForService result = Converter.toPojo(GetNodeOutputForService.class, data);
            // Sets the signature records' names to, for example, "orderInput" and "orderOutput",
            // so the input and output classes get distinct names during generation.
            result.getNode().getSvc_sig().getSig_in().setField_name(localServiceName + "Input");
            result.getNode().getSvc_sig().getSig_out().setField_name(localServiceName + "Output");
            return result;
        } catch (ServiceException | ConversionException | InvalidDatatypeException | IOException e) {
            throw new GenerationException("Generation Exception", e);
        }
    }

    private IData fetchFromIntegrationServer(final String name) throws ServiceException, InvalidDatatypeException, IOException {
        // Calls the built-in wm.server.ns:getNode service over the connected session; the name is
        // sent in a GetNodeInput converted to IData.
        return context.invoke("wm.server.ns", "getNode", Converter.toIData(new GetNodeInput(name)));
    }
}

/*
 * Converts gateway-side SOAP definitions into portal model objects: a whole API becomes a
 * SoapService, an operation becomes a SoapMethod and a SOAPAction header Parameter, and a binding
 * becomes a SoapMessage. Each mapper is a stateless Function constant that creates a fresh builder
 * on every call, so the mappers share no state and can be handed to collection or stream code.
 * Only the service takes its key from the source object; the method, message and parameter mappers
 * generate a new key on each call, so mapping the same input twice gives different keys.
 */
package com.zallador.apigateway.acdl.soap.mapper;

import com.google.common.base.Strings;
import com.zallador.apigateway.acdl.base.mapper.PortalObjectMappers;
import com.zallador.apigateway.acdl.rest.builder.ParameterBuilder;
import com.zallador.apigateway.acdl.soap.builder.SoapMessageBuilder;
import com.zallador.apigateway.acdl.soap.builder.SoapMethodBuilder;
import com.zallador.apigateway.acdl.soap.builder.SoapServiceBuilder;
import com.zallador.apigateway.acdl.utils.SecurityDefnReader;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.soap.SOAPBinding;
import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.apigateway.model.api.Parameter;
import com.zallador.apigateway.model.api.SoapMessage;
import com.zallador.apigateway.model.api.SoapMethod;
import com.zallador.apigateway.model.api.SoapService;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.Optional;
import java.util.function.Function;

public class PortalSOAPObjectMappers extends PortalObjectMappers {

    /**
     * The API description becomes the long description; no short description or API family
     * reference is set here.
     */
    public static final Function< GatewayAPI, SoapService > serviceMapper = new Function< GatewayAPI, SoapService >() {
        @Override
        public SoapService apply( GatewayAPI api ) {
            // falls back to a built-in base64 PNG icon when the API has none
            String icon = api.getApiIcon() != null ? api.getApiIcon() : "iVBORw0KGgoAAAANSUhEUgAAADYAAAAoCAYAAAC1mQk2AAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyZpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNi1jMTExIDc5LjE1ODMyNSwgMjAxNS8wOS8xMC0wMToxMDoyMCAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENDIDIwMTUgKFdpbmRvd3MpIiB4bXBNTTpJbnN0YW5jZUlEPSJ4bXAuaWlkOjlGMTdENzg1MjIzRDExRTY4Q0ZGRkRBMTBGNTMyRjg1IiB4bXBNTTpEb2N1bWVudElEPSJ4bXAuZGlkOjlGMTdENzg2MjIzRDExRTY4Q0ZGRkRBMTBGNTMyRjg1Ij4gPHhtcE1NOkRlcml2ZWRGcm9tIHN0UmVmOmluc3RhbmNlSUQ9InhtcC5paWQ6OUYxN0Q3ODMyMjNEMTFFNjhDRkZGREExMEY1MzJGODUiIHN0UmVmOmRvY3VtZW50SUQ9InhtcC5kaWQ6OUYxN0Q3ODQyMjNEMTFFNjhDRkZGREExMEY1MzJGODUiLz4gPC9yZGY6RGVzY3JpcHRpb24+IDwvcmRmOlJERj4gPC94OnhtcG1ldGE+IDw/eHBhY2tldCBlbmQ9InIiPz5tJnERAAAGR0lEQVR42txaDUzUZRj//e8OOLjj45IR4cq48ETRTA+NUGvhIU7nXDOQtJlb7HCzLWot2NJqsjZtq5xlA4fmciU71mojpsbHhibiBxIyxsQ4LYNNbfjJN9y/9+vgQu7uj3fQ0bM9e+X/f//P+/7e5/c8z/u+pyTLMqS8IvhJjEKdYhc6qSLv3fbQM42PNg1EM4laRDue3CZaRbRM6JSIyodv84m2Ey32AMoVvE30twYqMDPRC0R3i0lPlKp0ISof4dtJBWYWkzL7OK5FeM8cCMDMfl5pg58WySdghkmij0FQ8z8DVjyJMWEW8eouJicNmMVL1vOH5LvUwGIRf7JLWznROSipY1OSngUgsxtmWITSOpgraqNPwIxT4C3XyXuTTAE83VcqWhB4YhHU9QmYEYEpVl+BmQMUmNHb3FSYvmL8vwJ7ZCpaA5iK8JbyNW5cbAtwUHZxxlMMzN8b3cmSAxOhomGagILYW9o81VlXYLZpAsp1F0IdUSnlFRncAbMG6C5D8aGVgDOPBywf01sMwnMjtU1D/shUunU6viUNGYtNI3+XnWpEUW0zam7eJ0ukRlpsFArXpyB17tPsfXdfP0prG5FTfg5QBwGSNPJte0EmjLEzUNdix7Kvy/l7lQo7U0zYlZ32r3E92Rnn0Jru9JiitH46dzWWz5uF13YfhvT6Tnx46EdEBKuBgV5gaBAmfQiObluL2CgdVn6wn/UprarHmxkpZEFeBvpJP9nBbNEFoKC6e/ux0BgHPLgDDA/ygWSZL1rNWUjZBdxONbdjezWVjyfsjEdL4iirYmAmvZZ5obu3D6WNrWzVCusuY3VxOWo6uliffa+kIiYqHIePnULN1U4gWIucn86grrkNGUsXYPt8AmCwn018kzmBfVNa+St0oVrsXJFE3g0IUBwYHMO8DQnDp9VNvBbNfhLoIewYHvK6QVYpoWHbgz7cvH0fMYZI2KzrgaBgICwc0EUCoTpC6CAsT4pnHig8VkdAhYj3Eai/0slsvDR31ojXliTEEXv38P3Ji+zdsqQEDtoJhgplGx1HG0bG0LNHD3rI9wN9BNiwx407jTWV0vj6qqKO59iVqZBLCggtXoBJRwZWaWCK0EGnDcaNrjuc/8RbPBZUOH/9FvtuZjQJgYF+pMWE49n4ODRevoqav/4mAO9i+XOJBFifW0/s27CMtedb27l9yXumVCk5ZlMpPNuGOXlfoKz6DKNk5ouLcfGjN5A2g3jH4ZyQzMDQROIM8Bn6sFEjpN/apFnsny3XOpiny+ubGR23J5tYrDqZyBbwyC7I+9/GovgncPDnWuR8d4IvGrXvJUvSLVWDohpGPNM2JCOr9CRIIOH0e5uQujAR72ckY3XJMUatxx+LenjjGR3J2tY/Ohi/LAt5fL2bvYapU9Y9vwD7m/4cSQxlVaeRVfQDibFQDoTGX2g4pyVlg4ItVYOiSkE9oAnmxiOi8eUvF9jj8NBgFju1l67wRGBZwmNFZLeU2TNZW/XbZTIhDZ6Ji8aJs02QNrwDaWM+pM07cLPrLhbNiRfJxTEaZHQ8LQESFgHoCZX1kdxjkuQfYDQr3vh4M0rWLOa0IxTampbMa9u5S2wyO8rPMK+9tSEd2cYYlr5L1iYjdV48TtQ3obTlGj5bv4LEYgharnbwCeqjWAJq/P06Yoi3tyfPHk0gY5MHbSlQBaAoJo28d1sZySJ2T0lk4/ynUNvcjnVLEiGvWsrPDZ238LntOAqrL7IVbet1YMUn3+KbLatwtGArjorCerDiJHKOVLC0nZLIC3dFQyunWBinVUtnFzJo5lyQgGaRbHwRgqlKEj/8WeHpqtnh4IWxr/vhzBVEkodWx1u62v2in2vqJh5mlFKreR2ilKPlgD4juw1ms/seGaOH9A3hXqF9qE1aUjRBE8F1gADL1bicb9yfmOlAdBASI6yGOOOATooGMn1O+9CWUoZSaGhIZEmJT4z2o3FHAcm6kS0Ut6Pm3mOJQjxz6PhztXqiDtsz9qCZBf67l2FcYHTSVL0tHp0MVboQ49lRhbhPTBqfWVhAvGUfex6ziw3kbUxPoRTc4+4yh2bIZMUlILBA5Xq7pbILcAWYgl/8/XCpkzUWlLtbKtcg3IPR/xVgDpCbK+cNVYOnS51/BBgAg8H6mxUmv8gAAAAASUVORK5CYII=";
            // api.getId() must be UUID text because withKey parses it and throws otherwise; the
            // system version is turned into text with String.valueOf, and the security definitions
            // from SecurityDefnReader are joined with commas, so "basic" and "oauth" give the
            // token "basic,oauth".
            return new SoapServiceBuilder().withName(api.getApiName()).withLongDescription(api.getApiDescription())
                    .withKey( api.getId() )
                    .withIcon(icon).withSystemVersion(String.valueOf( api.getSystemVersion()))
                    .withVersion(api.getApiVersion()).withVersionFamilyRef(getVersionFamily( api ))
                    .withAccessToken(String.join(",", SecurityDefnReader.read(api)))
                    .createSoapService();
        }
    };

    /**
     * Maps an operation to a SoapMethod carrying only its name and a freshly generated key;
     * descriptions and content types are left unset.
     */
    public static final Function< SOAPOperation, SoapMethod > operationMapper = new Function< SOAPOperation, SoapMethod >() {
        @Override
        public SoapMethod apply( SOAPOperation op ) {
            // The generated key goes through UUID.fromString in withKey, so it has to come out in
            // UUID form or this call throws.
            return new SoapMethodBuilder().withName(op.getName())
                    .withKey( PGUuidStringGenerator.generate())
                    .createSoapMethod();
        }
    };

    /**
     * Maps a binding's input, output and fault message texts onto a SoapMessage; no name or
     * descriptions are set.
     */
    public static final Function< SOAPBinding, SoapMessage > messageMapper = new Function< SOAPBinding, SoapMessage >() {
        @Override
        public SoapMessage apply( SOAPBinding op ) {
            // Fault messages are flattened to one comma-separated string: a null array is replaced
            // by an empty one and yields an empty string, while {"F1", "F2"} yields "F1,F2". The
            // CharSequence[] cast makes String.join take the array as its varargs elements.
            return new SoapMessageBuilder().withInputMessage( op.getInputMessage() )
                    .withOutputMessage( op.getOutputMessage() )
                    .withFaultMessage( String.join( ",", (CharSequence[]) Optional.ofNullable( op.getFaultMessages() ).orElse( new String[ 0 ] ) ) )
                    .withKey( PGUuidStringGenerator.generate() )
                    .createSoapMessage();
        }
    };

    /**
     * Maps an operation to a header parameter named SOAPAction whose default value and only listed
     * possible value are both the operation's SOAP action.
     */
    public static final Function< SOAPOperation, Parameter > soapActionParamMapper = new Function< SOAPOperation, Parameter >() {
        @Override
        public Parameter apply( SOAPOperation op ) {
            // The parameter is mandatory only when the action is non-null and non-empty, so an
            // action of "urn:op" gives a required header, while a null or "" action gives an
            // optional one that still carries that same value as its default.
            ParameterBuilder parameterBuilder = new ParameterBuilder().withName( "SOAPAction" )
                    .withKey( PGUuidStringGenerator.generate() )
                    .withDefaultValue( op.getSoapAction() )
                    .withMandatory( !Strings.isNullOrEmpty(op.getSoapAction()) )
                    .withDataType( "String" )
                    .withParamType( "Header" )
                    .withPossibleValues( op.getSoapAction() );
            return parameterBuilder.createParameter();
        }
    };
}

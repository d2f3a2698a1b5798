package SolriDor;

import java.util.Hashtable;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

public class AssumeRoleOperation implements RSBOperation {
   public static final String ROLE_ARN_KEY = "RoleArn";

   @Override
   public String info() {
      return "";
   }

   /**
    * Calls STS AssumeRole with the given keys and pushes the returned credentials as a row.
    */
   @Override
   public void exec(RSBContext context) throws RSBException {
      RequestSettings settings = new RequestSettings(context.getInputItem());
      HttpClientRequest request = new HttpClientRequest(settings);
      RSBItem item = context.createItem();
      Utils.setDefaults(item, ConnectionProperties.NAMES, ConnectionProperties.DEFAULTS);
      settings.load(item);
      String region;
      // A region the lookup does not recognise goes through resolveRegion. A recognised region is
      // used as given.
      if(Utils.isEmpty(AwsUtil.lookupRegion(context.getInput("Region")))) {
         region = AwsUtil.resolveRegion(context.getInput("Region"));
      } else {
         region = context.getInput("Region");
      }

      String externalId = context.getInput("AwsExternalId");
      String sessionName = Utils.defaultIfEmpty(context.getInput("_role_session_name"), Utils.urlEncode("Example_" + Utils.uniqueId(), true));
      // Parameters are appended in name order, which is the order SigV4's canonical query string
      // uses, so keep that order when adding one. Duration defaults to 3600 seconds. Optional
      // parameters are left out when empty.
      String url = "https://sts." + AwsUtil.getDomain(region) + "/?Action=AssumeRole&DurationSeconds=" + (Utils.isEmpty(context.getInput("Duration"))?"3600":Utils.normalize(context.getInput("Duration"))) + (Utils.isEmpty(externalId)?"":"&ExternalId=" + Utils.urlEncode(externalId, true)) + "&RoleArn=" + Utils.urlEncode(context.getInput("RoleArn"), true) + "&RoleSessionName=" + sessionName + (Utils.isEmpty(context.getInput("MfaSerial"))?"":"&SerialNumber=" + Utils.urlEncode(context.getInput("MfaSerial"), true)) + (Utils.isEmpty(context.getInput("MfaToken"))?"":"&TokenCode=" + Utils.urlEncode(context.getInput("MfaToken"), true)) + "&Version=2011-06-15";
      DateValue now = DateValue.now();
      // Set before signing, so the date header is among the headers handed to sign.
      settings.setHeader("x-amz-date", now.format("yyyyMMdd'T'HHmmssZ"));
      settings.setAuthorization(AwsUtil.sign("sts", context.getInput("AccessKey"), context.getInput("SecretKey"), now, region, "GET", url, "", settings.getHeaders()));
      settings.setUrl(url);
      // Added after the signature has been computed.
      if(!Utils.isEmpty(context.getInput("SecurityToken"))) {
         settings.setHeader("x-amz-security-token", context.getInput("SecurityToken"));
      }

      String response = (new ResponseReader()).read(request, "GET");
      XmlResultWriter writer = new XmlResultWriter(context);
      writer.setIncludeRoot(false);
      writer.setIncludeNamespaces(false);
      // Only the Credentials element becomes rows.
      writer.setRowPath(new Hashtable(), "/AssumeRoleResponse/AssumeRoleResult/Credentials", true);
      writer.parse(response);
      writer.pushRows();
   }
}

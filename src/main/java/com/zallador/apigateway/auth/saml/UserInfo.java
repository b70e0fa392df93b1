/*
 * Carries one user's profile as nine string fields and three boolean flags, each reached only
 * through its own getter and setter, with no validation or conversion. With no constructor, a new
 * instance holds null strings and false flags until callers set them. It is mutable and
 * unsynchronized, so sharing one across threads needs outside locking.
 */
package com.zallador.apigateway.auth.saml;

public class UserInfo
{
  /**
   * Strings are stored as given, so a null or empty value passes through and comes back unchanged
   * from its getter.
   */
  private String              user_name;
  private String              first_name;
  private String              last_name;
  private String              api_cloud_permission;
  private String              access_profile_id;
  private String              access_profile_name;
  private String              tenant_id;
  private String              sub_domain;
  private String              email;
  /**
   * An unset flag reads false, the same as one explicitly set false, so callers cannot tell the
   * two apart.
   */
  private boolean             api_gateway_enabled;
  private boolean             api_portal_enabled;
  private boolean             is_trial_customer;
  
  public String getUser_name()
  {
    return user_name;
  }
  public void setUser_name(String user_name)
  {
    this.user_name = user_name;
  }
  public String getFirst_name()
  {
    return first_name;
  }
  public void setFirst_name(String first_name)
  {
    this.first_name = first_name;
  }
  public String getLast_name()
  {
    return last_name;
  }
  public void setLast_name(String last_name)
  {
    this.last_name = last_name;
  }
  public String getApi_cloud_permission()
  {
    return api_cloud_permission;
  }
  public void setApi_cloud_permission(String api_cloud_permission)
  {
    this.api_cloud_permission = api_cloud_permission;
  }
  public String getAccess_profile_id()
  {
    return access_profile_id;
  }
  public void setAccess_profile_id(String access_profile_id)
  {
    this.access_profile_id = access_profile_id;
  }
  public String getAccess_profile_name()
  {
    return access_profile_name;
  }
  public void setAccess_profile_name(String access_profile_name)
  {
    this.access_profile_name = access_profile_name;
  }
  public String getTenant_id()
  {
    return tenant_id;
  }
  public void setTenant_id(String tenant_id)
  {
    this.tenant_id = tenant_id;
  }
  public String getSub_domain()
  {
    return sub_domain;
  }
  public void setSub_domain(String sub_domain)
  {
    this.sub_domain = sub_domain;
  }
  public String getEmail()
  {
    return email;
  }
  public void setEmail(String email)
  {
    this.email = email;
  }
  public boolean isApi_gateway_enabled()
  {
    return api_gateway_enabled;
  }
  public void setApi_gateway_enabled(boolean api_gateway_enabled)
  {
    this.api_gateway_enabled = api_gateway_enabled;
  }
  public boolean isApi_portal_enabled()
  {
    return api_portal_enabled;
  }
  public void setApi_portal_enabled(boolean api_portal_enabled)
  {
    this.api_portal_enabled = api_portal_enabled;
  }

  /**
   * The doubled Is comes from adding the is prefix to the field name is_trial_customer, the same
   * pattern the other boolean getters follow.
   */
  public boolean isIs_trial_customer()
  {
    return is_trial_customer;
  }
  public void setIs_trial_customer(boolean is_trial_customer)
  {
    this.is_trial_customer = is_trial_customer;
  }
}

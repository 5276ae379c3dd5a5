package com.ixsadex.apollo.orchestrator.constraints;

import com.ixsadex.apollo.names.FusionResource;

import java.util.HashMap;
import java.util.Map;

/**
 * The target object exists, and when an app resource is given, it is linked in that app's
 * context. A missing object is created from the instance, else from the template, else from its id.
 */
public class EnsureObjectConstraint extends Constraint {

  private FusionResource targetResource;
  private FusionResource appResource;
  private Map<String, Object> instance = new HashMap<>();
  private FusionResource template;

  public EnsureObjectConstraint(FusionResource targetResource) {
    this.targetResource = targetResource;
  }

  public FusionResource getTargetResource() {
    return targetResource;
  }

  public FusionResource getAppResource() {
    return appResource;
  }

  public void setAppResource(FusionResource appResource) {
    this.appResource = appResource;
  }

  public Map<String, Object> getInstance() {
    return instance;
  }

  public void setInstance(Map<String, Object> instance) {
    this.instance = instance;
  }

  public FusionResource getTemplate() {
    return template;
  }

  public void setTemplate(FusionResource template) {
    this.template = template;
  }
}

package com.landetia.wx.desktop.service;

import com.landetia.platform.auth.resource.VaiUnauthorizedException;
import com.landetia.vsoweb.client.model.component.Desktop;
import com.landetia.vsoweb.client.model.component.Module;
import com.landetia.vsoweb.client.model.component.Page;
import com.landetia.vsoweb.client.model.component.Property;
import com.landetia.wx.common.shared.exceptions.BusinessLogicException;

import java.util.List;

/**
 * Service for desktops, pages, modules and properties.
 */
public interface DesktopService {

    /**
     * Gets the raw external desktop (window Panels not normalized)
     * @param includeProperties the boolean flag to indicate whether to include
     *    The Panels and desktop's properties
     * @return the raw external desktop
     * @throws VaiUnauthorizedException the vai unauthorized exception
     */
    Desktop getRawContextDesktop(boolean includeProperties) throws VaiUnauthorizedException;

    /**
     * Gets the desktop.
     *
     * @return the desktop
     */
    Desktop getContextDesktop() throws VaiUnauthorizedException;

    /**
     * Save configuration.
     *
     * @param desktop the desktop
     * @return stored desktop
     * @throws VaiUnauthorizedException the vai unauthorized exception
     */
    Desktop saveOrUpdate(Desktop desktop) throws VaiUnauthorizedException, BusinessLogicException;

    /**
     * Delete configuration.
     *
     * @param desktop the desktop
     * @throws VaiUnauthorizedException the vai unauthorized exception
     * @throws BusinessLogicException the business logic exception
     */
    void delete(Desktop desktop) throws VaiUnauthorizedException, BusinessLogicException;

    /**
     * Find all pages.
     *
     * @return the page list
     */
    List<Page> findAllPages() throws VaiUnauthorizedException;

    /**
     * Save or update page.
     *
     * @param page the page
     * @return the given page completed with element identifiers
     */
    Page saveOrUpdate(Page page) throws VaiUnauthorizedException, BusinessLogicException;

    /**
     * Delete page.
     *
     * @param page the page
     */
    Boolean delete(Page page) throws VaiUnauthorizedException, BusinessLogicException;

    /**
     * Copy page.
     *
     * @param pageId the page identifier
     * @param newPageName the new page name
     *
     * @return the page
     */
    Page copyPage(Long pageId, String newPageName) throws VaiUnauthorizedException, BusinessLogicException;

    /**
     * Find all modules.
     *
     * @return the list
     */
    List<Module> findAllModules() throws VaiUnauthorizedException;

    /**
     * Save or update module.
     *
     * @param module the module
     * @return the given module completed with element identifiers
     */
    Module saveOrUpdate(Module module) throws VaiUnauthorizedException, BusinessLogicException;

    /**
     * Find all properties.
     *
     * @return the list
     */
    List<Property> findAllProperties() throws VaiUnauthorizedException;

    /**
     * User ID of the user in the session is loaded from AuthServer. Selected page ID is set into Desktop and Desktop is
     * saved in db. If the desktop doesn't exist an empty desktop is created in db.
     *
     * @param oldPageId (Long) identifies the previously selected page
     * @param newPageId (Long) identifies current selected page
     * @throws VaiUnauthorizedException the vai unauthorized exception
     */
    void changeSelectedPage(Long oldPageId, Long newPageId) throws VaiUnauthorizedException;

    /**
     * Like every method here this may throw VaiUnauthorizedException. Only the save, delete and
     * copy operations also declare BusinessLogicException.
     */
    Long getSelectedPageId() throws VaiUnauthorizedException;

	/**
	 * The application name selects which desktop is returned. Only an authorization failure is
	 * declared as a checked exception.
	 */
	Desktop getApplicationDesktop(String application)  throws VaiUnauthorizedException;
    
	/**
	 * Returns a Desktop as saveOrUpdate does, but unlike it declares no BusinessLogicException, so
	 * business-rule failures cannot reach callers as that checked type.
	 */
	Desktop setApplicationDesktop(String application, Desktop desktop) throws VaiUnauthorizedException;
}

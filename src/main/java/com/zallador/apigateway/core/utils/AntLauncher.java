/*
 * Runs a target of an Ant build file inside the current JVM. The single instance records three
 * install-location system properties at construction. execute parses the build file, merges caller
 * parameters into that shared settings map under its lock, and copies the non-null entries into
 * the project as properties. It then attaches a console logger and runs the target, defaulting to
 * all; any failure comes back as an IOException wrapping the cause.
 */
package com.zallador.apigateway.core.utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public final class AntLauncher
{
    private static final AntLauncher INSTANCE = new AntLauncher( );
    /**
     * Shared across calls: parameters merged by one execute stay for later calls unless
     * overwritten.
     */
    private HashMap<String, String> settings = new HashMap<>( );

    public static final String DEFAULT_BUILD_FILE = "resources/ant/build.xml";

    private AntLauncher( )
    {
        String isInstanceHome = System.getProperty( "watt.server.homeDir" ); // path to
        // instance
        String isProfileHome = System.getProperty( "osgi.install.area" ); // path
        // profile
        String sagInstallRoot = System.getProperty( "com.zallador.install.root" ); // path
        // to
        // apigateway
        // home

        this.settings.put( "IS_INSTANCE_HOME", isInstanceHome );
        this.settings.put( "IS_PROFILE_HOME", isProfileHome );
        this.settings.put( "SAG_INSTALL_ROOT", sagInstallRoot );
    }

    public static AntLauncher getInstance( )
    {
        return INSTANCE;
    }

    public void execute( File buildFile, Map<String, String> params, String target ) throws IOException
    {
        try
        {
            Project project = new Project( );

            // Set before init and parse so the build file can refer to its own location as
            // ant.file.
            project.setUserProperty( "ant.file", buildFile.getAbsolutePath( ) );
            project.init( );

            final ProjectHelper helper = ProjectHelper.getProjectHelper( );
            helper.parse( project, buildFile );
            project.addReference( "ant.projectHelper", helper );

            synchronized ( this.settings )
            {
                // A null map leaves the settings unchanged.
                if ( params != null )
                    this.settings.putAll( params );

                this.addSettings( project );
            }

            DefaultLogger logger = new DefaultLogger( );
            logger.setOutputPrintStream( System.out );
            logger.setErrorPrintStream( System.err );
            project.addBuildListener( logger );

            target = ( target == null ) ? "all" : target;
            // "all" is the default target when none is given.
            project.executeTarget( target );
        }
        catch ( Exception e )
        {
            // Parse errors and build failures alike are wrapped, so callers see only IOException.
            throw new java.io.IOException( e );
        }
    }

    private void addSettings( Project p )
    {
        Set<Map.Entry<String, String>> entries = this.settings.entrySet( );
        for ( Map.Entry<String, String> entry : entries )
        {
            // Null values, such as an unset system property from the constructor, are skipped.
            if ( entry.getValue( ) != null )
                p.setProperty( entry.getKey( ), entry.getValue( ) );
        }
    }

}
